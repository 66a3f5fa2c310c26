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
# The assets, plus the data built from Debian's packages: the English SCOWL list (word<TAB>size
# level, possessives left out) from scowl, the Chinese dictionary from rime-data-pinyin-simp, and
# their notices.
rm -rf target/assets && cp -r src/main/assets target/assets && mkdir -p target/assets/scowl target/assets/rime
for level in 10 20 35 40 50 55 60; do
  for list in english american; do
    for kind in words upper proper-names contractions; do
      if [ -f "/usr/share/dict/scowl/$list-$kind.$level" ]; then
        iconv -f ISO-8859-1 -t UTF-8 "/usr/share/dict/scowl/$list-$kind.$level" | awk -v level=$level '!/'"'"'s$/ { print $0 "\t" level }'
      fi
    done
  done
done > target/assets/scowl/en_us_scowl_60.txt
cp /usr/share/doc/scowl/copyright target/assets/scowl/COPYRIGHT_SCOWL.txt
python3 build/chinese_db.py target/assets/chinese
cp /usr/share/doc/rime-data-pinyin-simp/copyright target/assets/chinese/LICENSE-rime-pinyin-simp.txt
cp /usr/share/common-licenses/Apache-2.0 target/assets/rime/LICENSE-rime-pinyin-simp.txt
aapt package -f -m --auto-add-overlay --extra-packages com.google.zxing.client.android \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml $res -A target/assets \
  -I "$framework" -F target/resources.ap_
