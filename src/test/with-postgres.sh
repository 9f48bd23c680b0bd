#!/usr/bin/env bash
# Starts a throwaway PostgreSQL server on localhost with a small database, runs the given command
# with TESTDB_HOST (host:port), TESTDB_NAME, TESTDB_USER and TESTDB_PASSWORD set, then stops it.
set -eu
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
dir=$(mktemp -d)
run=()
if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; run=(runuser -u postgres --); fi # initdb refuses root
port=55432
while (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do port=$((port + 1)); done
"${run[@]}" "$bin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
# The 8.4 driver knows md5 but not SCRAM
printf 'local all all trust\nhost all all 127.0.0.1/32 md5\nhost all all ::1/128 md5\n' >"$dir/data/pg_hba.conf"
printf "password_encryption = md5\nlisten_addresses = 'localhost'\nport = $port\nunix_socket_directories = '$dir'\n" >>"$dir/data/postgresql.conf"
trap '"${run[@]}" "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null; rm -rf "$dir"' EXIT
"${run[@]}" "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -w start >/dev/null
psql() { "${run[@]}" "$bin/psql" -h "$dir" -p "$port" -q -v ON_ERROR_STOP=1 "$@"; }
psql -U postgres -d postgres -c "create role quilt login password 'quilt-pw'" -c "create database quilt owner quilt"
psql -U quilt -d quilt <<'SQL'
create schema sales;
create table sales.orders (id serial primary key, customer text, amount numeric);
insert into sales.orders (customer, amount) select 'customer ' || i, i from generate_series(1, 5000) i;
create table sales.documents (id int, body text);
insert into sales.documents
  select i, (select string_agg(md5(random()::text || i || j), '') from generate_series(1, 300) j)
  from generate_series(1, 20) i;
create table notes (note text);
insert into notes values ('first'), ('second');
analyze sales.orders, sales.documents, notes;
-- A query that waits on a lock fails after a second.
alter role quilt set lock_timeout = '1s';
SQL
export TESTDB_HOST="localhost:$port" TESTDB_NAME=quilt TESTDB_USER=quilt TESTDB_PASSWORD=quilt-pw
"$@"
