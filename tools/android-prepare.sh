#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes onto the class paths, their resources for
# aapt), then runs Debian's aapt to make R for the app and for every library package, and the
# resource package Robolectric reads (target/resources.ap_).
# Called by the pom in generate-sources, from the project's root, with framework-res.apk as $1.
set -euo pipefail
framework=$1
target=target
work=$target/aar
rm -rf "$work" "$target/classes" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

runtime=$(tr ':' '\n' < "$target/aar-runtime.txt" | sed '/^$/d' | sort -u)
testonly=$(tr ':' '\n' < "$target/aar-test.txt" | sed '/^$/d' | sort -u | comm -23 - <(echo "$runtime"))

unpack() { # aar, classes destination
    local aar=$1 dest=$2 dir
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    rm -rf "$dest/META-INF"
    echo "$dir"
}

res_args=() packages=()
for aar in $runtime; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt v1 takes <item type="id"> only.
        { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $testonly; do
    unpack "$aar" "$target/test-classes" > /dev/null
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
    "${assets[@]}" --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
    --output-text-symbols "$target" -J "$target/generated-sources/r" -F "$target/resources.ap_"
