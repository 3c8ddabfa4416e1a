#!/bin/bash
# Android build step for Maven (run by maven-antrun-plugin in generate-sources):
# - unpacks each AAR that Maven copied to target/aars and puts its classes beside the app's classes (test libraries beside the tests),
# - packages the app's resources with every AAR's and writes R.java for the app and each library,
# - writes Robolectric's test_config.properties, which points at the packaged resources.
# Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
manifest="$base/src/main/AndroidManifest.xml"

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=()
for file in "$target"/aars/*.aar; do
    aar="${file%.aar}/"
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    out="$target/classes"
    case "$(basename "$aar")" in androidx.test*) out="$target/test-classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    if [ -d "$aar"res ]; then
        res_args+=(-S "$aar"res)
    fi
    if [ -s "$aar"R.txt ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.evsania.hhkm.app
EOF
