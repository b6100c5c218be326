#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR (transitive too) to target/aar/ (compile+runtime scope) and target/aar-test/ (test scope).
#   1. unzip each AAR; its classes.jar (and libs/*.jar) -> target/classes (test AARs -> target/test-classes)
#   2. aapt: one resource apk + R.java for the app package and for every AAR's package
#   3. target/test-classes/com/android/tools/test_config.properties, which tells Robolectric where they are
set -euo pipefail
base=$1        # ${project.basedir}
out=$2         # ${project.build.directory}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# unzip AAR $1 next to itself and extract its jars into class dir $2
unaar() {
  local d=${1%.aar}
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'; fi
  done
}

res=(-S "$base/src/main/res")   # on a clash the first -S wins: the app's own res go first
pkgs=()
for a in "$out"/aar/*.aar; do
  unaar "$a" "$out/classes"
  d=${a%.aar}
  if [ -d "$d/res" ]; then
    # aapt2 writes <id name="x"/>, which aapt (v1) rejects: spell it <item type="id" name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  # an R class only for AARs that have resources (R.txt not empty)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
for a in "$out"/aar-test/*.aar; do
  if [ -f "$a" ]; then unaar "$a" "$out/test-classes"; fi
done

assets=; [ -d "$base/src/main/assets" ] && assets=$base/src/main/assets
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res[@]}" ${assets:+-A "$assets"} \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"
{ set +x; } 2>/dev/null

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n1)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$pkg
PROPS
