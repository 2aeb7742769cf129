#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{compile,test}: their classes go
# to target/classes or target/test-classes, and one aapt run over the app's res/assets and every AAR's
# res writes the libraries' R classes and the resource table (target/app.ap_) that Robolectric reads.
# The app's own R stays the committed src/main/java/com/example/R.java (ids pinned by public.xml).
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target=target
res_args=()
packages=()
for scope in compile test; do
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # Debian's aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.core' | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/aapt" && mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework_res" -F "$target/app.ap_" -J "$target/generated-sources/aapt" \
  --custom-package androidx.core --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=com.example
PROPS
