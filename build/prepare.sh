#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: Capacitor's Java from npm, the AARs unpacked onto the class
# path, and the resources linked by Debian's aapt into R classes and target/resources.ap_.
set -euo pipefail
framework=$1
t=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/capacitor $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/capacitor $t/aar $t/classes $t/generated-sources/r $t/assets
cp -r $cap/java $t/capacitor/java
rm $t/capacitor/java/com/getcapacitor/BridgeWebViewClient.java

res=(-S src/main/res)
packages=com.getcapacitor.android:com.bririzo.ui
for f in $t/aars/*.aar; do
  name=$(basename "$f" .aar)
  unzip -q -o "$f" -d $t/aar/$name
  [ -f $t/aar/$name/classes.jar ] && unzip -q -o $t/aar/$name/classes.jar -d $t/classes -x 'META-INF/*'
  if [ -d $t/aar/$name/res ]; then
    find $t/aar/$name/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S $t/aar/$name/res)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1)
    packages=$packages:$pkg
  fi
done
res+=(-S $cap/res)
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
cp -r $cap/assets/. $t/assets/

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$packages" -I "$framework" -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.ap_
