#!/usr/bin/env bash
# Run by Maven at generate-sources, with the build's class path (which holds Jetifier) as $1:
# converts uCrop to AndroidX, puts the classes of every AAR that
# dependency:copy-dependencies left in target/aar into target/classes (Maven puts
# no AAR on a class path), then links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aar
out=target/classes
gen=target/generated-sources/r
mkdir -p "$out" "$gen"

# uCrop is built on the old support library: like Android's own build, convert it to AndroidX.
# A copy converted by an earlier build is kept (copy-dependencies leaves a newer file) and
# Jetifier writes nothing for it.
mkdir -p target/androidx
for aar in "$aars"/ucrop-*.aar; do
    converted="target/androidx/${aar##*/}"
    rm -f "$converted"
    java -cp "$1" Jetify.java "$aar" "$converted"
    [ -f "$converted" ] && mv "$converted" "$aar"
done

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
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
