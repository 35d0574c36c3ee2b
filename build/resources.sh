#!/usr/bin/env bash
# Does the part of Android's Gradle plugin that this Maven build needs: unpacks the AARs that
# maven-dependency-plugin copied (classes onto the main or test class path), then compiles the
# app's resources with Capacitor's and every AAR's in one Debian aapt run. aapt writes the R
# classes of the libraries and the resource apk that Robolectric reads; the app's own R.java is
# committed, so aapt's copy of it is dropped.
set -euo pipefail
target=$1 capacitor=$2
gen=$target/generated-sources/r
rm -rf "$target/aar-x" "$gen"
mkdir -p "$target/aar-x" "$gen" "$target/classes" "$target/test-classes"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir=$target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in */test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$classes" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # This aapt knows <item type="id"/> but not the newer <id/> tag.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    -I "$target/link/android-all.jar" \
    --extra-packages "$packages" \
    -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/brirotra/altinsaat/R.java"
