#!/usr/bin/env bash
# Run by Maven (generate-sources, after maven-dependency-plugin copied the AARs into target/aar/{main,test}/).
#  1. each AAR's classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test-only)
#  2. Debian's aapt: app + library resources -> target/resources.ap_, and R.java for the app and every library package
#  3. javac the R classes into target/classes
#  4. com/android/tools/test_config.properties, which points Robolectric at the manifest and resources.ap_
set -euo pipefail; shopt -s nullglob
NS="$1"                                                # app namespace = package of the app's R
cd "$(dirname "$0")/.."
T=${2:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk  # API 29, the newest framework aapt can read

# 1. classes
for a in "$T"/aar/*/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for j in "$T"/aar/$scope/*/classes.jar "$T"/aar/$scope/*/libs/*.jar; do unzip -qo "$j" -d "$out"; done
done

# 2. resources. aapt (v1) rejects two things in these libraries' res/values*: the aapt2-only
# <id name="x"/> (rewritten as <item type="id">), and android:lStar (API 31, unknown to the API-29
# framework; core's ColorStateListItem styleable names it). It becomes a local attr "android_lStar", so the
# R field ColorStateListItem_android_lStar that core's code reads still exists.
resargs=() pkgs=()
for d in "$T"/aar/*/*/; do
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
done
find "$T"/aar/*/*/res -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +

# the "merged" manifest Robolectric reads: the app's, plus package, uses-sdk and what
# ui-test-manifest contributes (the activity createComposeRule() starts). No other library
# manifest is merged: their providers/services would start in every test.
M=src/main/AndroidManifest.xml
sedargs=(-e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#')
grep -q 'package=' $M || sedargs+=(-e "s#<manifest #<manifest package=\"$NS\" #")
grep -q '<uses-sdk' $M || sedargs+=(-e 's#<application#<uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />\n    <application#')
sed "${sedargs[@]}" $M > "$T/AndroidManifest.xml"

rm -rf "$T/r-src"; mkdir -p "$T/r-src"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$NS" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$T/AndroidManifest.xml" -I "$FW" "${assets[@]}" \
  -S src/main/res "${resargs[@]}" \
  -J "$T/r-src" --extra-packages "$extra" \
  -F "$T/resources.ap_"

# 3. R classes (one full copy per package, same final ids in all)
find "$T/r-src" -name R.java > "$T/r-src/files.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-src/files.txt"

# 4. Robolectric's view of the "merged" app
mkdir -p "$T/test-classes/com/android/tools"
{ echo "android_merged_manifest=$T/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_custom_package=$NS"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$T/test-classes/com/android/tools/test_config.properties"
