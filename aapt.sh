#!/usr/bin/env bash
# Run by Maven in generate-sources (maven-antrun-plugin), with AARS holding every aar of the
# dependency graph: unpacks each aar once, expands its jars into target/classes, then has
# Debian's aapt make R.java and the resources apk (target/app.ap_) that Robolectric loads.
set -euo pipefail
top=$(pwd)
mkdir -p target/aar target/classes target/generated-sources/r
assets=()
for aar in $AARS; do
    dir="target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
        done
    fi
    [ -d "$dir/assets" ] && assets+=(-A "$top/$dir/assets")
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/app.ap_
