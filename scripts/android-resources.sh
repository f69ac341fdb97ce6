#!/usr/bin/env bash
# Makes what the Android build tools would: unpacks the classes of each AAR that maven-dependency-plugin
# copied to target/aars, runs Debian's aapt over the app's resources and the libraries' (giving R and
# target/resources.ap_, which Robolectric loads), and compiles R into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/r"
res_args=()
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$(realpath "$OLDPWD/$aar")")
  case "$aar" in */test/*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$(realpath "$OLDPWD/$dir/classes.jar")")
  [ -d "$dir/res" ] || continue
  # aapt reads the framework of Android 10: folders for releases after it are left out.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  # aapt v1 knows <item type="id"/>, not <id/>.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -J "$target/r" -F "$target/resources.ap_" -S src/main/res "${res_args[@]}" --extra-packages "$extra"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
