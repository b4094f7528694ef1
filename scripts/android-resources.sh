#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of every AAR on the class paths, builds R.java
# and the resource apk with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
rm -rf "$T/aars"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

extract() {  # $1 = aar, $2 = classes directory
  local d="$T/aars/$(basename "$1" .aar)" j
  mkdir -p "$d"
  "$JAVA_HOME/bin/jar" --extract --file "$1" --dir "$d" AndroidManifest.xml classes.jar libs res 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && "$JAVA_HOME/bin/jar" --extract --file "$OLDPWD/$j")
  done
  return 0
}
for a in "$T"/aar-files/main/*.aar; do extract "$a" "$T/classes"; done
# Test-only AARs (androidx.test) give classes to the tests and stay out of aapt.
for a in "$T"/aar-files/test/*.aar; do
  [ -f "$T/aar-files/main/$(basename "$a")" ] || extract "$a" "$T/test-classes"
done

res=(); pkgs=()
for a in "$T"/aar-files/main/*.aar; do
  d="$T/aars/$(basename "$a" .aar)"
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

B=$(pwd)
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/target/resources.ap_\nandroid_custom_package=com.ixvelia.remote.official\n' \
  "$B" "$B" > "$T/test-classes/com/android/tools/test_config.properties"
