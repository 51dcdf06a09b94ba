#!/usr/bin/env bash
# Build step run by pom.xml after Ivy has retrieved the Android libraries into target/ivy/{main,test}:
# unpacks their classes onto Maven's class paths (which take no AAR), links the app's and the
# libraries' resources with Debian's aapt (target/resources.ap_ and the library R classes), and
# writes the test config that Robolectric's binary resource mode reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/library-r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r" "$T/library-r" "$T/assets"

# unpack_into <archive> <classes dir>: a jar, or an AAR's classes.jar and libs/*.jar.
unpack_into() {
  local archive=$1 out=$2 name
  name=$(basename "$archive"); name=${name%.*}
  if [[ $archive == *.aar ]]; then
    local dir="$T/aar/$name"
    mkdir -p "$dir" && unzip -qo "$archive" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' '*/module-info.class'
    done
  else
    unzip -qo "$archive" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' '*/module-info.class'
  fi
  return 0
}

for f in "$T"/ivy/main/*; do unpack_into "$f" "$T/classes"; done
# Test-only libraries: those the main resolve did not bring (by organisation and name).
for f in "$T"/ivy/test/*; do
  key=$(basename "$f"); key=${key%__*}
  compgen -G "$T/ivy/main/${key}__*" >/dev/null || unpack_into "$f" "$T/test-classes"
done

# Library resources: aapt v1 refuses android:lStar and <id name="x"/>.
res_args=() packages=()
for dir in "$T"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r"
# The app's own R is the hand-written src/main/java/cn/rw/classroom/R.java (ids pinned by public.xml).
rm -f "$T/generated-sources/r/cn/rw/classroom/R.java"
find "$T/generated-sources/r" -name R.java > "$T/library-r/sources.txt"
javac -nowarn -proc:none --release 8 -Xlint:-options -d "$T/classes" @"$T/library-r/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cn.rw.classroom
EOF
