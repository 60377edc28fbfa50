#!/usr/bin/env bash
# Android resource step of the Maven build (called by exec-maven-plugin in generate-sources).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. puts the classes of each AAR (classes.jar, libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-scope AARs, e.g. androidx.test:monitor)
#  3. runs aapt: R.java for the app package, the extra packages and every AAR package,
#     and the binary resource package target/resources.ap_ (resources.arsc, binary XML, assets)
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# usage: android-resources.sh BASEDIR BUILDDIR EXTRA_PACKAGES(colon separated, may be empty)
set -euo pipefail
BASE=$1
OUT=$2
EXTRA=${3:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/r
APK=$OUT/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # archive destdir [unzip exclusions...]
  local archive=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    local rc=0
    unzip -qq -o "$archive" -d "$dest" "$@" || rc=$?
    [ $rc -eq 0 ] || [ $rc -eq 11 ] || return $rc   # 11: nothing matched the -x exclusion
  else
    (cd "$dest" && jar xf "$archive")
  fi
}

unpack() { # dir-of-aars unpack-dir classes-dir
  local src=$1 dir=$2 classes=$3 aar name dest j
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dest=$dir/$name
    if [ ! -f "$dest/.done" ] || [ "$aar" -nt "$dest/.done" ]; then
      rm -rf "$dest"
      extract "$aar" "$dest"
      for j in "$dest/classes.jar" "$dest"/libs/*.jar; do
        [ -f "$j" ] && extract "$j" "$classes" -x 'META-INF/*'
      done
      touch "$dest/.done"
    fi
  done
}

unpack "$OUT/aar/main" "$OUT/aars" "$OUT/classes"
unpack "$OUT/aar/test" "$OUT/aars-test" "$OUT/test-classes"

# -S order = priority: the app's res first, then the libraries' (--auto-add-overlay adds theirs)
S_ARGS=(-S "$RES")
PKGS=()
[ -n "$EXTRA" ] && PKGS+=("$EXTRA")
for d in "$OUT"/aars/*/; do
  d=${d%/}
  case $(basename "$d") in androidx.*) continue;; esac   # androidx duplicates the support library's attrs
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && [[ " ${PKGS[*]:-} " != *" $pkg "* ]] && PKGS+=("$pkg")
  fi
done
A_ARGS=()
[ -d "$ASSETS" ] && A_ARGS=(-A "$ASSETS")

rm -rf "$GEN"
mkdir -p "$GEN"
EXTRA_ARGS=()
if [ ${#PKGS[@]} -gt 0 ]; then
  EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
fi
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" "${EXTRA_ARGS[@]}" \
  -F "$APK"
set +x
# a Manifest class (from <permission> elements) that the sources already hold is not generated twice
(cd "$GEN" && find . -name Manifest.java) | while read -r f; do
  if [ -f "$BASE/src/main/java/$f" ]; then rm "$GEN/$f"; fi
done

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
PROPS
