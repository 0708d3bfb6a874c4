#!/bin/sh
# Makes the stand-in node's zip (stubs/node/build plus standin.json, which names this checkout's
# stubs folder) in the layout NodeHost.install takes:  stubs/node/pack.sh [OUT.zip]
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$(realpath -m "${1:-$here/standin-node.zip}")
(cd "$here/../machine" && [ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null)
(cd "$here/../server" && [ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null)
tmp=$(mktemp -d)
cp -r "$here/build/." "$tmp/"
printf '{"stubs": "%s"}\n' "$(dirname "$here")" > "$tmp/standin.json"
rm -f "$out"
(cd "$tmp" && jar --create --no-manifest --file "$out" .)
rm -rf "$tmp"
echo "$out"
