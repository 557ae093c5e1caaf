#!/usr/bin/env bash
# Unpacks every AAR in $1/aar: classes.jar (and libs/*.jar) into $1/classes, res/ and the manifest into $1/res/<name>/.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/res"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    out="$target/res/$name"
    [ -f "$out/.done" ] && continue
    rm -rf "$out" && mkdir -p "$out"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
    done
    rm -rf "$out/classes.jar" "$out/libs"
    touch "$out/.done"
done
