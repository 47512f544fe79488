#!/usr/bin/env bash
# Stand-in for the two download hosts (the mod host and Fabric's Maven):
# builds stubs/FabricInstaller.java into a jar, lays it beside a blank placeholder
# mod jar under target/stubs/, and serves that folder on 127.0.0.1.
# Usage: stubs/serve.sh [port]
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8765}
out=target/stubs
rm -rf "$out"
mkdir -p "$out/classes" "$out/blank" "$out/www"
javac -d "$out/classes" stubs/FabricInstaller.java
jar --create --file "$out/www/fabric-installer.jar" --main-class FabricInstaller -C "$out/classes" .
jar --create --file "$out/www/client.jar" -C "$out/blank" .
url="http://127.0.0.1:$port"
echo "Start the installer against these stand-ins with:"
echo "  java -Dempty.mod.url=$url/client.jar -Dempty.fabric.url=$url/fabric-installer.jar -jar target/empty-installer.jar"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out/www"
