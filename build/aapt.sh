#!/bin/sh
# Unpacks the AARs (classes into target/classes, res for aapt), then makes R and target/resources.ap_.
set -e
framework="$1"
mkdir -p target/classes target/generated-sources/r
extra=""
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "target/aar/$name" && mkdir -p "target/aar/$name"
  unzip -qo "$aar" -d "target/aar/$name"
  if [ "$name" != monitor ] && [ -f "target/aar/$name/classes.jar" ]; then
    unzip -qo "target/aar/$name/classes.jar" -d target/classes
  fi
done
res="-S src/main/res"
[ -d target/aar/zxing-android-embedded/res ] && res="$res -S target/aar/zxing-android-embedded/res"
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages com.google.zxing.client.android \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml $res $assets \
  -I "$framework" -F target/resources.ap_
