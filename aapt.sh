#!/bin/sh
# Run by the build in generate-sources: unpacks the AARs that Maven copied to target/aars, puts
# their classes into target/classes, and has Debian's aapt make R (for the app and each AAR's
# package) and target/resources.ap_, the resource apk that Robolectric loads.
set -e
cd target
rm -rf aar
mkdir -p aar classes generated-sources/r
res=""
packages=""
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
