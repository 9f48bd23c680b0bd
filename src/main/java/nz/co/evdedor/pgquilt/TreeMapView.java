package nz.co.evdedor.pgquilt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.evdedor.treemap.Node;
import nz.co.evdedor.treemap.NodePositioner;
import nz.co.evdedor.treemap.NodeRenderer;

public class TreeMapView extends View implements View.OnKeyListener {
	
	public Node root;
	private boolean needLayout = true;
	private boolean keyPressHandled = false;
	private Node nodeWithFocus = null;
	private Node prevNodeWithFocus = null;
	private Map<String, Bitmap> backgroundCache;
    private ProgressDialog progressDialog;
    private boolean newState;
    private static final Paint focusPaint = new Paint();
    
    static {
    	// Define the paint object for the rectangle showing which node has focus
    	focusPaint.setStyle(Style.STROKE);
    	focusPaint.setColor(Color.WHITE);
    	focusPaint.setStrokeWidth(0);
    }

	public TreeMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initLayout();
	}

	public TreeMapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public TreeMapView(Context context) {
        this(context, null, 0);
    }

    /**
     * Initialise the layout with some common settings
     */
    private void initLayout(){
        setOnKeyListener(this);
        setBackgroundDrawable(null);
        setWillNotDraw(false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Determine how to measure the width and height of the node view
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
        	// I have no idea how big to make this view, I need more information.
            throw new IllegalStateException("TreeMapView can only be used with MeasureSpec mode=EXACTLY");
        }
        
        // Tell my parent how big I'll be
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
        if (needLayout && root != null){
            // Layout uses the inner size minus one, because the background bitmap is created one
            // pixel larger than the root (width + 1, height + 1); a 480x800 view lays out 479x799
            // and renders into a 480x800 bitmap.
            // Locked so that a running annotation never sees the tree half laid out.
            synchronized (root) {
                NodePositioner.layout(root, r - l - 1, b - t - 1);
            }
            needLayout = false;
            invalidate();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	if (root == null) {
            final String refreshing = getContext().getString(R.string.dialog_message_refreshing);
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.setMessage(refreshing);
                progressDialog.show();
            } else {
                progressDialog = ProgressDialog.show(getContext(), null, refreshing, true);
            }
    	} else {
    		if (newState){
                newState = false;
                updateBackground();
    		}
    		// A null background means there is no cached bitmap for the current category and
    		// weight; this starts a render and shows progress until BackgroundRenderer sets the
    		// bitmap.
    		if(getBackground() == null) {
    			// Render the background in an asynctask so the UI stays responsive.
    			new BackgroundRenderer().execute(root);
                final String rendering = getContext().getString(R.string.dialog_message_rendering);
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.setMessage(rendering);
                    progressDialog.show();
                } else {
                    progressDialog = ProgressDialog.show(getContext(), null, rendering, true);
                }
    		} else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                }
                if (nodeWithFocus == null) {
                    setFocusToFirstChild();
                }
                // Reached only with a background set, so root is laid out; setFocusToFirstChild
                // above ensures nodeWithFocus is non-null here. The focus outline is drawn over
                // the background bitmap rather than into it, so a focus change never needs a
                // re-render.
                canvas.drawRect(nodeWithFocus.x, nodeWithFocus.y, nodeWithFocus.x + nodeWithFocus.width, nodeWithFocus.y + nodeWithFocus.height, focusPaint);
    		}
    	}
    }

    @Override
    protected void onDetachedFromWindow() {
        // The dialog belongs to this view's activity, so it goes when the activity's window does.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event){
        int x = (int) event.getX();
        int y = (int) event.getY();

        final Rect r = new Rect();

        if (nodeWithFocus != null){
            // Don't refocus if we touch the already selected node
            r.set(nodeWithFocus.x, nodeWithFocus.y, nodeWithFocus.x + nodeWithFocus.width, nodeWithFocus.y + nodeWithFocus.height);
            if (r.contains(x, y)){
                return true;
            }
        }

        // Determine which node has been hit and give the focus to that node.
        if (root != null){
            focusAt(x, y, r);
            invalidate();
        }

        return true;
    }

    /**
     * Descends from root, at each level entering the first child whose rectangle contains the
     * point, until it reaches a leaf. A point outside every child, as when stepping past the view
     * edge, leaves the focus unchanged.
     */
    private void focusAt(int x, int y, final Rect r){
        boolean checkChildren = true;
        Node parent = root;
        while (checkChildren) {
            checkChildren = false;
            for (Node child : parent.children) {
                r.set(child.x, child.y, child.x + child.width, child.y + child.height);
                if (r.contains(x, y)) {
                    if (child.children.isEmpty()) {
                        if (!child.equals(nodeWithFocus)) {
                            setFocusNode(child);
                        }
                        break;
                    } else {
                        parent = child;
                        checkChildren = true;
                        break;
                    }
                }
            }
        }
    }

    private void setFocusNode(Node node) {
        nodeWithFocus = node;
        updateFocusInfo(nodeWithFocus.fullLabel,
                root.categoryLabels[root.chosenCategory] + ": " + nodeWithFocus.getCategory().label,
                root.weightLabels[root.chosenWeight] + ": " + nodeWithFocus.getWeightDescription());
    }


    private void updateFocusInfo(String fullLabel, String selectedCategory, String selectedWeight){
        final View activityView = getRootView();
        ((TextView) activityView.findViewById(R.id.selected_item_label)).setText(fullLabel);
        ((TextView) activityView.findViewById(R.id.selected_item_category)).setText(selectedCategory);
        ((TextView) activityView.findViewById(R.id.selected_item_weight)).setText(selectedWeight);
    }

    /**
     * After a refresh, looks for the leaf that matches the previously focused node by full label
     * and category and focuses it. Returns true once focus is set; without a previous node it
     * falls back to the first leaf.
     */
    private boolean replaceFocus(Node parent){
        if (prevNodeWithFocus == null) {
            setFocusToFirstChild();
            return true;
        }

        List<Node> children = parent.children;
        if(children.isEmpty()) {
            // Matching uses label and category, not identity, because a refresh builds new Node
            // objects.
            if (parent.fullLabel.equals(prevNodeWithFocus.fullLabel) && parent.getCategory().equals(prevNodeWithFocus.getCategory())){
                setFocusNode(parent);
                return true;
            }
        } else {
            for(Node child : children) {
                if (replaceFocus(child)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public void refresh() {
    	// Force the root to be rebuilt from wherever the underlying data is stored.
		root = null;
    	needLayout = true;
        // Kept so replaceFocus can restore the same item once the new root has been rendered.
        prevNodeWithFocus = nodeWithFocus;
		nodeWithFocus = null;
    	// Cached bitmaps belong to the old tree, so they are dropped along with it.
    	backgroundCache = null;
		setBackgroundDrawable(null);	// Force the onDraw to set up the background again
        updateFocusInfo("", "", "");
		new RootObtainer().execute((URL[]) null);
    }
    
    /**
     * A new weighting changes the node sizes, so layout must run again before the background can
     * be reused or rendered.
     */
    public void changeWeighting(int chosenWeighting){
    	synchronized (root) {
    		root.setChosenWeight(chosenWeighting);
    	}
    	needLayout = true;
    	updateBackground();
    	requestLayout();
    }
    
    /**
     * A category change only recolours nodes, so layout stays and a redraw is enough.
     */
    public void changeCategory(int chosenCategory) {
    	root.setChosenCategory(chosenCategory);
        updateBackground();
        invalidate();
    }
    
    private void updateBackground() {
    	// Updates the focus label if a node has focus, then uses the cached image as the
    	// background if present; if not present, onDraw will take care of it.
        if (nodeWithFocus != null) {
            setFocusNode(nodeWithFocus);
        }
    	if(backgroundCache == null) {
    		backgroundCache = new HashMap<String, Bitmap>();
    	}
    	// The cache is keyed by root.cacheKey(), so each category and weight choice keeps its own
    	// bitmap; switching back to an earlier choice reuses it without re-rendering.
    	Bitmap b = backgroundCache.get(root.cacheKey());
    	if (b != null) {
    		setBackgroundDrawable(new BitmapDrawable(b));
    	} else {
    		setBackgroundDrawable(null);
    	}
    }

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled ;
        // Each handled key press sets keyPressHandled, so the matching ACTION_UP is reported as
        // handled too and no second move happens.
        if (keyPressHandled && event.getAction() == KeyEvent.ACTION_UP){
            // Swallow the key release that follows a handled key press.
            keyPressHandled = false;
            handled = true;
        } else {
        	// Key presses move focus on both press and repeat events; only the release following a
        	// handled press is swallowed.
        	switch (keyCode) {
	        	case KeyEvent.KEYCODE_DPAD_UP:
                    if (nodeWithFocus == null) {
                        setFocusToFirstChild();
                    } else {
                        // One pixel above the focused node's top edge hits the node above it; at
                        // the top edge nothing is hit and focus stays.
                        focusAt(nodeWithFocus.x, nodeWithFocus.y - 1, new Rect());
                    }
	        		invalidate();
                    keyPressHandled = true;
	        		handled = true;
	        		break;
	        	case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (nodeWithFocus == null) {
                        setFocusToFirstChild();
                    } else {
                        // The bottom edge itself (y + height) lies just below this node, since
                        // Rect.contains excludes the right and bottom edges.
                        focusAt(nodeWithFocus.x, nodeWithFocus.y + nodeWithFocus.height, new Rect());
                    }
	        		invalidate();
                    keyPressHandled = true;
	        		handled = true;
	        		break;
	        	case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (nodeWithFocus == null) {
                        setFocusToFirstChild();
                    } else {
                        // One pixel left of the focused node's left edge.
                        focusAt(nodeWithFocus.x - 1, nodeWithFocus.y, new Rect());
                    }
	        		invalidate();
                    keyPressHandled = true;
	        		handled = true;
	        		break;
	        	case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (nodeWithFocus == null) {
                        setFocusToFirstChild();
                    } else {
                        // The right edge (x + width) lies just past this node, for the same reason
                        // as the bottom edge.
                        focusAt(nodeWithFocus.x + nodeWithFocus.width, nodeWithFocus.y, new Rect());
                    }
	        		invalidate();
                    keyPressHandled = true;
	        		handled = true;
	        		break;
	        	default:
	        		handled = false;
        	}
        }
        return handled;
    }

    /**
     * Follows the smallest child, in the Node's natural ordering, at each level down to a leaf.
     */
    private void setFocusToFirstChild(){
        Node node = root;
        while(!node.children.isEmpty()) {
            final Node[] nodes = node.children.toArray(new Node[0]);
            Arrays.sort(nodes);
            node = nodes[0];
        }
        setFocusNode(node);
    }

    public void setRoot(Node structure) {
        root = structure;
        needLayout = true;
        requestLayout();
    }

    /**
     * Only the bitmap cache is dropped; the current background stays and bitmaps are rendered
     * again on demand.
     */
    public void onLowMemory() {
        // The system is running out of memory, make sure to reduce our memory usage to a minimum.
        backgroundCache = null;
    }

    /**
     * Returned for use as the non-configuration instance, so the tree, focus and bitmaps survive a
     * rotation without reloading or re-rendering.
     */
    public Object getState() {
    	State state = new State();
        
    	/*
         * Keep the root node across configuration changes.
         */
    	state.root = root;

        /*
         * Also remember what is selected.
         */
        state.nodeWithFocus = nodeWithFocus;

        /*
         * And the cached bitmap backgrounds.
         */
        state.bitmapCache = backgroundCache;

        return state;
    }

    /**
     * Rebuild state during an orientation change
     */
	public void setState(Object lastNonConfigurationInstance) {
    	if (lastNonConfigurationInstance instanceof State) {
    		final State state = (State)lastNonConfigurationInstance;
			root = state.root;
			backgroundCache = state.bitmapCache;
            nodeWithFocus = state.nodeWithFocus;
			// Everything state related is set, so rebuild the background and layout information.
            newState = true;
            needLayout = true;
    	}
    	// Without a root node, obtain one in the background.
		if (root == null) {
			new RootObtainer().execute((URL[]) null);
		}
	}
    
    private static class State {
    	Node root;
        Node nodeWithFocus = null;
    	private Map<String, Bitmap> bitmapCache;
    }
    
    /**
     * Renders the tree map into a bitmap in a background thread and sets it as the background
     * when the bitmap is generated.
     */
    private class BackgroundRenderer extends AsyncTask<Node, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(final Node... nodes) {
			// Render the tree map into a bitmap
            final Bitmap bitmap = Bitmap.createBitmap(nodes[0].width + 1, nodes[0].height + 1, Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            NodeRenderer.render(nodes[0], canvas);
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
				progressDialog.dismiss();
			}
            // Focus is cleared by refresh, so this restores the previously focused item in the new
            // tree.
            if (nodeWithFocus == null) {
                replaceFocus(root);
            }
			if(backgroundCache == null) {
				backgroundCache = new HashMap<String, Bitmap>();
			}
			backgroundCache.put(root.cacheKey(), result);
			setBackgroundDrawable(new BitmapDrawable(result));
            View refreshButton = getRootView().findViewById(R.id.refresh);
            refreshButton.setEnabled(true);
            // Launch a task to annotate the rendered bitmap.
            new BackgroundAnnotater().execute(result);
		}
	}
    
    private class BackgroundAnnotater extends AsyncTask<Bitmap, Void, Bitmap> {
		// The rendered tree and its key, taken when the task is made, since a refresh or a new
		// choice may replace root or change its key before the task ends.
		private final Node annotated = root;
		private final String key = root.cacheKey();

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			Canvas canvas = new Canvas(params[0]);
			// Draws into the bitmap that is already the background and cached, rather than a copy.
			synchronized (annotated) {
				NodeRenderer.annotate(annotated, canvas);
			}
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// After a refresh the bitmap shows the old tree, so it is not cached.
			if (annotated != root) {
				return;
			}
			if(backgroundCache == null) {
				backgroundCache = new HashMap<String, Bitmap>();
			}
			// Stored again under the key it was rendered for, which stays right if the choice
			// changed meanwhile.
			backgroundCache.put(key, result);
			// The annotations are drawn into the bitmap already set as the background,
			// so invalidating is enough to show them.
			invalidate();
		}
    }
    
    private class RootObtainer extends AsyncTask<URL, Void, Node> {

        Exception storedException;

		@Override
		protected Node doInBackground(final URL... url) {
            try {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The "demo" preference picks generated demo data over the database. Any failure
                // is kept for the error dialog rather than thrown on the worker thread.
                return preferences.getBoolean("demo", false)?DemoCreator.getRoot(getContext()):SQLCreator.getRoot(getContext());
            } catch (Exception e) {
                e.printStackTrace();
                storedException = e;
                return null;
            }
		}
		
		@Override
		protected void onPostExecute(Node result) {
            root = result;

            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.hide();
                progressDialog.dismiss();
            }
            if (root != null) {
                needLayout = true;
                requestLayout();
            } else {
                // Only reached after a failure in doInBackground, so storedException is set here.
                new AlertDialog.Builder(getContext()).setMessage(storedException.toString())
                        .setCancelable(false)
                        .setPositiveButton(R.string.menu_preferences, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final View refreshButton = getRootView().findViewById(R.id.refresh);
                                refreshButton.setEnabled(true);
                                getContext().startActivity(new Intent(TreeMapView.this.getContext(), ConnectionPreferences.class));
                            }
                        }).setNeutralButton(R.string.menu_try_demo, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                final SharedPreferences.Editor editor = prefs.edit();
                                // Committed before clicking refresh, so the new load already reads
                                // demo mode.
                                editor.putBoolean("demo", true);
                                editor.commit();
                                final View refreshButton = getRootView().findViewById(R.id.refresh);
                                refreshButton.setEnabled(true);
                                // Reuses the refresh button's own handler to start a new load.
                                refreshButton.performClick();
                            }
                        }).setNegativeButton(R.string.menu_retry, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final View refreshButton = getRootView().findViewById(R.id.refresh);
                                refreshButton.performClick();
                            }
                        }
                ).show();
                storedException = null;
            }
		}
    }
}
