#!/usr/bin/env bash
# Unpacks the aars that the build copied (their classes.jar, res/ and AndroidManifest.xml), puts
# their classes in the main and test output folders, and makes R, for this package and for each
# aar's own package, with the resource apk that Robolectric loads, by Debian's aapt.
# Called by the build: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
cd "$(dirname "$0")/.."

unpack() { # unpack AAR_FOLDER CLASSES_FOLDER
    local aar
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        mkdir -p "${aar%.aar}" "$2"
        (cd "${aar%.aar}" && jar xf "$aar")
        [ -f "${aar%.aar}/classes.jar" ] && (cd "$2" && jar xf "${aar%.aar}/classes.jar")
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

res=()
packages=()
for aar in "$target"/aars/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
