# Builds the Android resources (run by Maven in generate-sources, from the project root): unpacks each
# AAR's classes into target/classes, links all resources with Debian's aapt2 into target/app.apk,
# writes R for package core and for every library package, and tells Robolectric where both are.
set -euo pipefail
T=$PWD/target W=$PWD/target/aapt FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" && mkdir -p "$W/x" "$W/flat" "$W/gen" "$T/classes" "$T/test-classes/com/android/tools"

libs=() pkgs=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); x=$W/x/$n
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  [ -d "$x/res" ] || continue
  aapt2 compile --dir "$x/res" -o "$W/flat/$n.zip"
  libs+=(-R "$W/flat/$n.zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done

# App resources come last, so they win.
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
aapt2 link -o "$T/app.apk" -I "$FW" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R "$W/flat/app.zip" \
  --java "$W/gen" --custom-package core --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$W/gen" -name R.java)

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
