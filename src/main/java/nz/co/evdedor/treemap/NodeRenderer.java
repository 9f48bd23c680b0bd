/*
 * Draws a laid-out Node tree onto an Android Canvas in two recursive passes: render fills each
 * leaf rectangle with a radial gradient from its category colour to black, and annotate writes the
 * short label and weight description inside each leaf. Interior nodes draw nothing themselves. The
 * paints, bounds and font metrics are static and shared by every call, so each call leaves them
 * changed; showLine may shrink the text size, which annotate resets before each leaf.
 */
package nz.co.evdedor.treemap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

public class NodeRenderer {

    private static final Paint fillPaint = new Paint();
    private static final Paint textPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    private static final Rect stringBounds = new Rect();
    /**
     * The initial metrics match the 12-unit text size set below; the reduced ones are refilled
     * each time showLine shrinks the text.
     */
    private static final Paint.FontMetrics fontMetricsInitial = new Paint.FontMetrics(),
        fontMetricsReduced = new Paint.FontMetrics();

    static {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(0.f);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getFontMetrics(fontMetricsInitial);
    }
    
    public static void render(Node node, Canvas canvas) {
        int x = node.x, y = node.y, width = node.width, height = node.height;
        // A zero side skips the node and all of its children.
        if (width == 0 || height == 0)
            return;
        if (!node.children.isEmpty()) {
            for (Node child : node.children)
                render(child, canvas);
        } else {
            // Shift the gradient centre and radius towards each ancestor's rectangle,
            // with the influence shrinking further up the chain.
            float cx = x + width / 2.f;
            float cy = y + height / 2.f;
            // Starts from the leaf's own centre, with a radius equal to the mean of its sides.
            float radius = (width + height) / 2.f;
            Node parent = node.parent;
            float weighting = (float) node.weights[node.chosenWeight];
            // The ratio squares each step, 0.5, 0.25, 0.0625, so distant ancestors barely move the
            // focus.
            for (float ratio = .5f; parent != null; ratio *= ratio) {
                float px = parent.x + parent.width / 2.f;
                float py = parent.y + parent.height / 2.f;
                float pradius = (parent.width + parent.height) / 2.f;
                float pweighting = (float) parent.weights[parent.chosenWeight];
                // Our focus moves towards the center of the parent rectangle in proportion to the share of the parent's weight outside this node.
                float deltax = (pweighting - weighting) / pweighting * ratio;
                // With a parent weight of 10, this node at 4 and ratio 0.5, deltax is 0.3, moving
                // the centre and radius 30% of the way to the parent's.
                cx = cx * (1 - deltax) + px * deltax;
                cy = cy * (1 - deltax) + py * deltax;
                radius = radius * (1 - deltax) + pradius * deltax;
                parent = parent.parent;
                // The next step measures the parent's share of the grandparent.
                weighting = pweighting;
            }
            // CLAMP keeps the edge colour, black, beyond 80% of the blended radius.
            RadialGradient radialGradient = new RadialGradient(cx, cy, radius * .8f, node.getCategory().color, Color.BLACK, Shader.TileMode.CLAMP);
            fillPaint.setShader(radialGradient);
            // Add some gutter
            if (width > 1) {
                // Starting one pixel in on the left and top leaves a one-pixel gap between
                // neighbours; one-pixel sides are kept whole.
                x++;
                width--;
            }
            if (height > 1) {
                y++;
                height--;
            }
            canvas.drawRect(x, y, x + width, y + height, fillPaint);
        }
    }

    public static void annotate(Node node, Canvas canvas) {
        int x = node.x, y = node.y, width = node.width, height = node.height;
        // Leaves under two pixels on either side get no text, nor does anything below such a node.
        if (width < 2 || height < 2)
            return;
        if (!node.children.isEmpty()) {
            for (Node child : node.children)
                annotate(child, canvas);
        } else {
        	// Add some gutter
            if (width > 1) {
                x++;
                width--;
            }
            if (height > 1) {
                y++;
                height--;
            }
    		// Resets the size, since showLine may have shrunk it for the previous leaf.
    		textPaint.setTextSize(12);
    		canvas.save();
    		// Clipping keeps any overflowing text inside the leaf; restore removes the clip again.
    		canvas.clipRect(x, y, x + width, y + height);
            boolean reduced = showLine(canvas, 0, node.shortLabel, x, y, width, height, fontMetricsInitial);
    		// If the label was shrunk, the description uses the reduced metrics and keeps the
    		// smaller size unless it must shrink further.
    		showLine(canvas, 1, node.getWeightDescription(), x, y, width, height, reduced ? fontMetricsReduced : fontMetricsInitial);
    		canvas.restore();		
        }
    }
    
    private static boolean showLine(Canvas canvas, int line, String text, int x, int y, int width, int height, Paint.FontMetrics fontMetrics) {
    	boolean reduced = false;
        textPaint.getTextBounds(text, 0, text.length(), stringBounds);
        // Baseline of the given line: whole line heights above it, minus the ascent, which is
        // negative in these metrics and so moves the baseline down.
        float lineY = line * (fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading) - fontMetrics.ascent;
        // Height used only for the fit test: descent and leading plus twice the ascent's size.
        float lineHeight = fontMetrics.descent + fontMetrics.leading - 2 * fontMetrics.ascent;
        if (width - 2 < stringBounds.width() || height - 2 < lineHeight) {
            // Shrink the text to fit in this rectangle
            float size = textPaint.getTextSize();
            // The tighter of the horizontal and vertical fits, each with 2 pixels spare, sets the
            // scale: text 96 wide in a leaf 50 wide gives 0.5, turning size 12 into 6.
            float ratio = Math.min((width - 2.f) / stringBounds.width(), (height - 2.f) / lineHeight);
            float newSize = ratio * size;
            textPaint.setTextSize(newSize);
            textPaint.getFontMetrics(fontMetricsReduced);
            reduced = true;
            lineY = line * (fontMetricsReduced.descent - fontMetricsReduced.ascent + fontMetricsReduced.leading) - fontMetricsReduced.ascent;
        }
        lineY += y;
        canvas.drawText(text, x + 1, lineY + 1, textPaint);
        return reduced;
    }
}
