#!/usr/bin/env bash
# Build step for Maven (exec-maven-plugin), which puts no AAR on a class path.
#   main: unpacks the jars of the AARs in target/aars/main into target/classes and compiles their
#         resources with the app's through Debian's aapt, giving R.java and target/assisthd.ap_.
#   test: unpacks the test-only AARs into target/test-classes and writes the test_config.properties
#         from which Robolectric loads the manifest and that resource table.
set -euo pipefail
cd "$(dirname "$0")"
t=target

unpack() {
    local tmp
    tmp=$(mktemp -d)
    unzip -q -o "$1" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    rm -rf "$tmp"
}

if [ "$1" = test ]; then
    for aar in "$t"/aars/test/*.aar; do
        [ -e "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
    done
    mkdir -p "$t/test-classes/com/android/tools"
    cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/assisthd.ap_
android_custom_package=br.com.quasalia.assisthd
PROPS
    exit 0
fi

res=(-S src/main/res)
extras=()
rm -rf "$t/aar"
for aar in "$t"/aars/main/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unpack "$aar" "$t/classes"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
    if [ -s "$dir/R.txt" ]; then
        extras+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# aapt1 takes <item type="id" name="x"/> where newer tools also accept <id name="x"/>.
grep -rl '<id name=' "$t/aar" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${extras[*]}")" \
    -J "$t/generated-sources/r" -F "$t/assisthd.ap_"
