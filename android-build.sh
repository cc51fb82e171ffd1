#!/bin/sh
# What the Android build tools would do, run by Maven in generate-sources: puts each AAR's classes
# on the class path (target/classes), makes R and the resources apk that Robolectric reads with
# aapt, and compiles the protocol's .proto with protoc.
set -e
out=target
gen=$out/generated-sources/android
mkdir -p $out/classes $gen
res="-S src/main/res"
packages=""
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out/classes; fi
    done
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -J $gen -F $out/resources.ap_
protoc --java_out=$gen -I src/main/proto src/main/proto/*.proto
