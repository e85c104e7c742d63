#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks the AARs that copy-dependencies left in
# target/aar-main and target/aar-test, puts their classes on the class path, compiles src/main/res
# with the AARs' resources through Debian's aapt (an R for each library; the app's own R is the
# committed R.java), and writes Robolectric's test_config.properties. It also makes the backend
# stand-in's certificate and the hosts file that point backend.example at this machine.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/aar"
res=()
pkgs=()

unpack() { # $1: folder of AARs, $2: class folder to put their classes in
    for aar in "$T/$1"/*.aar; do
        local d=$T/aar/$(basename "$aar" .aar)
        rm -rf "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/$2"; fi
        if [ "$1" = aar-main ] && [ -d "$d/res" ]; then
            # aapt 10 reads no <id name="x"/> shorthand.
            grep -rl '<id name=' "$d/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
            res+=(-S "$d/res")
        fi
        if [ "$1" = aar-main ] && [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack aar-main classes
unpack aar-test test-classes

gen=$T/generated-sources/aapt
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$T/resources.ap_"
rm -rf "$gen/id"

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.pritevio.posmirror\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

if [ ! -f "$T/backend.p12" ]; then
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext SAN=dns:backend.example -storetype PKCS12 -keystore "$T/backend.p12" -storepass changeit -keypass changeit
fi
echo "127.0.0.1 localhost backend.example" > "$T/hosts"
