#!/usr/bin/env bash
# Unpacks the AndroidX aars that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and compiles the app's resources with theirs into R classes and one resource
# package (target/resources.ap_) with Debian's aapt. $1 is the framework-res.apk to build against.
set -euo pipefail
framework=$1
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aars/unpacked"
resources=(-S src/main/res)
packages=com.alvonia.insight.performancelibrary
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$name.aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "../aars/unpacked/$name/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="..."/> tag.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages" --rename-manifest-package com.alvonia.insight.pcmagazin
