#!/usr/bin/env bash
# Called by the pom: puts the AARs' classes on the class path, makes R of the app and of each AAR
# package and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ]; then
        unzip -qo "$file" -d "$aar"
        # Debian's aapt knows ids only in their older form, and its framework lacks the attributes of API 30 and later.
        rm -rf "$aar"/res/*-v3[0-9]*
        [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*values*' \
            -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -s "$aar/R.txt" ] && packages+=("$package")
done
# --- Bundled contents (content area): the assets are src/main/assets plus one zip per folder of
# src/main/bundled; a folder with SOPHiAContent.sql gets its SOPHiAContent.sqlite made from the
# shipped schema and that file (needs sqlite3).
assets="$out/assets"
rm -rf "$assets" "$out/bundled"
mkdir -p "$assets" "$out/bundled"
cp -r src/main/assets/. "$assets"/
for dir in src/main/bundled/*/; do
    name=$(basename "$dir")
    stage="$out/bundled/$name"
    cp -r "$dir" "$stage"
    if [ -f "$stage/SOPHiAContent.sql" ]; then
        cat src/main/resources/de/ixlavan/sophia/document/database/SOPHiAContent.sql "$stage/SOPHiAContent.sql" \
            | sqlite3 "$stage/SOPHiAContent.sqlite"
        rm "$stage/SOPHiAContent.sql"
    fi
    jar --create --no-manifest --file "$assets/$name.zip" -C "$stage" .
done
# --- end of bundled contents
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$assets" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$assets
android_custom_package=de.ixlavan.sophia
PROPERTIES
