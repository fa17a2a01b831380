#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and
# links their res/ with the app's through aapt: R sources in target/gen, resources in target/res.ap_.
set -e
cd target
rm -rf aarx gen
mkdir -p aarx gen classes
for a in aar/*.aar; do
    d=aarx/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
done
res=$(for d in aarx/*/res; do printf ' -S %s' "$d"; done)
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aarx/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -J gen -F res.ap_ --extra-packages "$packages"
