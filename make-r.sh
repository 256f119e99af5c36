#!/usr/bin/env bash
# Run by the build in target/: unpacks the AARs that the build copied to aar/, puts their classes
# in classes/ and makes R (the app's and each library's) with aapt, beside resources.ap_.
set -e
basedir=$1
rm -rf aarx generated-sources/r
mkdir -p aarx classes generated-sources/r
res=''
pkgs=''
for a in aar/*.aar; do
  d=aarx/$(basename "$a" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../$a")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# The assets go into resources.ap_ too: Robolectric reads them from there.
assets=''
if [ -d "$basedir/src/main/assets" ]; then assets="-A $basedir/src/main/assets"; fi
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" $assets $res --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
