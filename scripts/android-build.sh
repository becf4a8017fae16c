#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs through Debian's aapt (R classes and the resource APK
# that Robolectric loads), and puts each AAR's classes on the class path: the main ones beside the app's classes,
# the test ones beside the tests'. Maven runs it in generate-sources, after copying the AARs into target/.
set -euo pipefail
target=$1
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

for file in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    rm -rf "${file%.aar}" && mkdir "${file%.aar}" && (cd "${file%.aar}" && jar xf "$file")
done

res_args=() packages=()
for aar in "$target"/aars/*/; do
    if [ -d "$aar/res" ]; then
        # aapt 1 refuses <id name="x"/> in values files, and the API 31 attributes of values-v31
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        rm -rf "$aar/res/values-v31"
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
javac --release 17 -nowarn -d "$target/classes" $(find "$gen" -name R.java)

unpack_classes() { for jar in "$1"/*/classes.jar; do (cd "$2" && jar xf "$jar"); done; }
unpack_classes "$target/aars" "$target/classes"
unpack_classes "$target/test-aars" "$target/test-classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bratarel.xzapp
PROPS
