#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (it puts none on a class path) and compiles the app's
# resources with theirs in aapt, so that com.ikea.pbj.bl.R and each library's R are generated
# and Robolectric finds the resource APK. Run by Maven in generate-sources; $1 is target/.
# Needs Debian's aapt, android-framework-res and unzip (.ci/run installs them).
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: AAR list file, $2: class folder
    local list=$1 classes=$2 aar dir
    mkdir -p "$classes"
    { tr ':' '\n' <"$list"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        dir="$target/aars/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 rejects <id name=".."/> in values
            find "$dir/res" -name '*.xml' -path '*values*' 2>/dev/null |
                xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -q -o "$jar" -d "$classes"
            fi
        done
        echo "$dir"
    done
}

runtime=$(unpack "$target/aar-runtime.txt" "$target/classes")
unpack "$target/aar-test.txt" "$target/test-classes" >/dev/null

res_args=(-S "$top/src/main/res")
packages=()
for dir in $runtime; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" --custom-package com.ikea.pbj.bl --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
