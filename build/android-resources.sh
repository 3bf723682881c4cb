#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: puts the AARs' classes on the class paths and
# makes R for the app and its AARs with Debian's aapt, then points Robolectric at the resources.
# Arguments: target folder, framework-res.apk. Reads the AAR lists that dependency:build-classpath
# wrote (aars-main.txt, aars-test.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1 framework=$2
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"
res=() packages=() n=0
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
  n=$((n + 1)) dir=$target/aar/$n
  unzip -q -o "$aar" -d "$dir"
  out=$target/classes
  tr ':' '\n' < "$target/aars-main.txt" | grep -qxF "$aar" || out=$target/test-aar-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x META-INF/MANIFEST.MF
  done
  if [ -d "$dir/res" ]; then
    # aapt1 takes neither <id name="x"/> nor a format on an android: attr, which aapt2-era AARs use.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brirozo\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(realpath "$target/resources.ap_")" \
  > "$target/test-classes/com/android/tools/test_config.properties"
