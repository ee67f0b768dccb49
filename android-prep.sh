#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources phase) after maven-dependency-plugin has copied
# the androidx AARs/jars to target/aar. It does what the Android Gradle plugin would:
#   1. puts the classes of every AAR (classes.jar, libs/*.jar) and androidx jar into target/classes
#   2. packages app + library resources with aapt into target/resources.apk and compiles the
#      R class of every library package into target/classes (the app keeps its own R.java)
#   3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
APP_PKG=ke.co.puresafe.android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-prep: installing aapt, android-framework-res and unzip with apt-get"
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

dups=$(ls "$T/aar" | sed -E 's/-[0-9][^-]*\.(aar|jar)$//' | sort | uniq -d)
[ -z "$dups" ] || { echo "android-prep: two versions of $dups in target/aar; run mvn clean" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/r-gen"
mkdir -p "$T/aar-x" "$T/r-gen" "$T/classes" "$T/test-classes/com/android/tools"

# 1. classes
for f in "$T"/aar/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.jar) unzip -qo "$f" -d "$T/classes" ;;
    *.aar)
      unzip -qo "$f" -d "$T/aar-x/$name"
      for j in "$T/aar-x/$name"/classes.jar "$T/aar-x/$name"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
      done ;;
  esac
done

# 2. resources: one aapt run over the app's res/ and every library's res/, writing an R class
#    for every library package (all with the same ids as in the APK)
res_args=(); pkgs=()
for d in "$T"/aar-x/*/; do
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither the <id name=".."/> shorthand nor attrs newer than its framework (API 29), such as android:lStar
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/r-gen" -F "$T/resources.apk"

# The app keeps its hand-written R.java: check that aapt gave its resources the same ids
# (src/main/res/values/public.xml pins them), then drop aapt's copy.
app_r="$T/r-gen/${APP_PKG//.//}/R.java"
for pair in $(grep -oE '[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' "src/main/java/${APP_PKG//.//}/R.java" | tr -d ' '); do
  grep -q "int ${pair};" "$app_r" || { echo "android-prep: aapt did not give ${pair}; pin it in src/main/res/values/public.xml" >&2; exit 1; }
done
rm "$app_r"
javac -nowarn -d "$T/classes" $(find "$T/r-gen" -name R.java)

# 3. Robolectric reads these keys (binary resources from the APK)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$T/aar" | wc -l) AARs/jars unpacked into target/classes; R classes for $(tr ':' '\n' <<<"$extra" | wc -l) library packages; $T/resources.apk"
