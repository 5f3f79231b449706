#!/usr/bin/env bash
# Does what Gradle's Android plugin does for this app, for the Maven build (generate-sources):
# takes Capacitor from npm, puts the classes of the AARs on the class paths, merges the assets and
# the manifest, and has Debian's aapt compile the resources into the apk that Robolectric reads
# (target/resources.ap_) and write R for each library package.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar/x $t/generated-sources/r $t/assets
mkdir -p $t/aar/x $t/generated-sources/r $t/assets $t/classes $t/test-classes
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for scope in main test; do
    out=$t/classes; [ $scope = main ] || out=$t/test-classes
    for a in $t/aar/$scope/*.aar; do
        d=$t/aar/x/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
        [ $scope = main ] && [ -d "$d/res" ] || continue
        # aapt v1 reads neither aapt2's <id/> shorthand nor android:lStar, which API 29 lacks.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
        # androidx.viewpager keeps the R of src/main/java.
        [ ! -s "$d/R.txt" ] || [ "$p" = androidx.viewpager ] || pkgs+=:$p
    done
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
sed 's/\${applicationId}/pl.pelvotor.klient/g' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -A $t/assets "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/pl/pelvotor/klient/R.java
