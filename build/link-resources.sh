#!/usr/bin/env bash
# Links src/main/res with the unpacked AARs' res/ through Debian's aapt (the app's resource package
# that Robolectric loads), generates each library's R, and puts the AARs' classes on the class path.
# Argument: Maven's target folder, where maven-dependency-plugin copied the AARs into aar/.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"

for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    [ "$dir/AndroidManifest.xml" -nt "$aar" ] && continue
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    # constraintlayout 1.1.3 lacks what these layouts use; the app shows no time picker.
    rm -f "$dir"/res/layout*/material_*timepicker*.xml "$dir"/res/layout*/material_clock*.xml \
        "$dir"/res/layout*/material_radial_view_group.xml
    # This aapt reads ids only in the older form <item type="id">.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    touch "$dir/AndroidManifest.xml"
done

for aar in "$target"/test-aar/*.aar; do
    [ -f "$target/aar/$(basename "$aar")" ] || (cd "$target/test-classes" && jar xf "$aar" classes.jar \
        && jar xf classes.jar && rm -rf classes.jar META-INF)
done

resources=(-S "$base/src/main/res")
packages=()
# Material first: of two libraries that define a resource, the first -S wins.
for dir in "$target/aar/material" "$target"/aar/*/; do
    dir=${dir%/}
    [[ " ${resources[*]} " == *" $dir/res "* ]] && continue
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app-resources.apk"
# The app's own R.java is committed with its ids, which res/values/public.xml keeps.
rm -f "$target/generated-sources/r/cloud/weltarel/capture/v2/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/app-resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=cloud.weltarel.capture.v2
PROPERTIES
