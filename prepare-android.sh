#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of every AAR that
# dependency:copy-dependencies left in target/aar into target/classes (Maven puts
# no AAR on a class path), then links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aar
out=target/classes
gen=target/generated-sources/r
mkdir -p "$out" "$gen"

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    # The support library is there for uCrop's classes alone; its res is not linked.
    case "${aar##*/}" in appcompat-v7-*|support-*|animated-vector-drawable-*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview keeps its checked-in R, whose ids res/values/public.xml pins.
    [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -J "$gen" --extra-packages "$extra" \
    -F target/resources.ap_
