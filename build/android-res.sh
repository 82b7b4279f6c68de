#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after copy-dependencies put the AARs in
# target/aar/<scope>/. Unpacks each AAR's jars into target/classes (test scope: target/test-classes),
# then one aapt run makes target/resources.ap_ and the libraries' R sources (target/generated-sources/r).
set -euo pipefail
t=target r=target/generated-sources/r
res=() pkgs=()
for a in $t/aar/*/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  out=$t/classes; [[ $a == */test/* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [[ $a == */compile/* ]] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt v1 knows the API 29 framework only: fix what newer libraries and the manifest use (copies only).
sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $t/aar/compile/*/res/values/values.xml
sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' $t/aar/compile/core-*/res/values/values.xml
# The manifest aapt reads (and Robolectric uses) also declares ComponentActivity for createComposeRule().
sed -e 's/ *android:dataExtractionRules="[^"]*"//' \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    src/main/AndroidManifest.xml > $t/AndroidManifest.xml
rm -rf $r && mkdir -p $r
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $r -F $t/resources.ap_
# The app's R.java is src/main/java's; keep aapt's copy aside for comparison.
mv $r/sk/rensavio/budikprespacov/R.java $t/R.java.aapt
