#!/usr/bin/env bash
# Links the app's and the libraries' resources with Debian's aapt: every R class into $3/generated-sources/r,
# the resource table into $3/resources.ap_, and Robolectric's test_config.properties onto the test class path.
set -euo pipefail
main=$1; libs=$2; target=$3
fixed="$target/lib-res"
rm -rf "$fixed" && mkdir -p "$fixed" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=(); pkgs=()
for lib in "$libs"/*/; do
    name=$(basename "$lib")
    [ -f "$lib/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
    [ -d "$lib/res" ] || continue
    # aapt 1 reads neither <id name=".."/> nor android:lStar (newer than the Android 10 framework it links against)
    cp -r "$lib/res" "$fixed/$name"
    find "$fixed/$name" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    args+=(-S "$fixed/$name")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --non-constant-id --auto-add-overlay \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$main/assets
android_custom_package=com.obvovo
PROPS
