#!/usr/bin/env bash
# Starts what the push jobs talk to: PostgreSQL (Debian's) and a Parse Server (npm parse-server) on
# 127.0.0.1:1337, mount /parse, with the applicationId and clientKey of the bundled
# capacitor.config.json. Installs what is missing, then waits until the server is healthy.
# `scripts/parse-server.sh stop` stops the Parse Server again.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
run=$base/target/parse-server
mkdir -p "$run"

if [ "${1:-start}" = stop ]; then
    [ -f "$run/pid" ] && kill "$(cat "$run/pid")" 2>/dev/null || true
    rm -f "$run/pid"
    exit 0
fi

if curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
    echo "parse-server: already running"
    exit 0
fi

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

version=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$version" main start >/dev/null 2>&1 || pg_ctlcluster "$version" main status >/dev/null
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='parse'\"" | grep -q 1 \
    || su postgres -c "createdb -O parse parse"

node -e '
const c = require("./src/main/assets/capacitor.config.json").plugins.FendatorParse;
process.stdout.write(JSON.stringify({
  appId: c.applicationId, clientKey: c.clientKey, masterKey: "local-master-key",
  databaseURI: "postgres://parse:parse@127.0.0.1:5432/parse",
  host: "127.0.0.1", port: 1337, mountPath: "/parse", serverURL: "http://127.0.0.1:1337/parse", logLevel: "warn"
}, null, 2));' > "$run/config.json"

(cd "$run" && exec nohup node "$base/node_modules/parse-server/bin/parse-server" config.json > log 2>&1) &
echo $! > "$run/pid"
for _ in $(seq 1 60); do
    if curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
        echo "parse-server: ready on http://127.0.0.1:1337/parse"
        exit 0
    fi
    sleep 1
done
echo "parse-server: did not become healthy" >&2
cat "$run/log" >&2
exit 1
