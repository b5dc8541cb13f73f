#!/usr/bin/env bash
# Does the Android part of the build that Maven can't: unpacks the AARs that the dependency plugin
# copied to target/aars (classes into the class path, res for aapt), makes R for the app and for the
# libraries with Debian's aapt, and writes the config that tells Robolectric where the resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
main="$root/src/main"
mkdir -p "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar")
  # Test-only libraries (androidx.test, which Robolectric brings) go to surefire's extra class path.
  case "$(basename "$aar")" in
    androidx.test*) classes="$target/test-libs" ;;
    *) classes="$target/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    (cd "$classes" && unzip -qo "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=it.zab.bertolamidev.witransfer_free
EOF
