#!/usr/bin/env bash
# Build step run before Maven: copies the AARs that build/aars.xml lists to target/aar, merges their
# classes.jar into target/aar/aar-classes.jar (a system dependency of pom.xml), compiles the app's and the
# AARs' resources with Debian's aapt (R for every package, and the resource apk Robolectric reads),
# writes BuildConfig and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

if [ ! -f $A/aar-classes.jar ] || [ build/aars.xml -nt $A/aar-classes.jar ]; then
  rm -rf $A && mkdir -p $A/x $A/merged
  mvn -B -q -f build/aars.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=../$A
  for f in $A/*.aar; do
    n=$(basename "$f" .aar)
    unzip -q -o "$f" -d $A/x/$n
    for j in $A/x/$n/classes.jar $A/x/$n/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d $A/merged -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
  done
  (cd $A/merged && jar cf ../aar-classes.jar .)
fi

res_args=(-S src/main/res)
pkgs=nl.brileto.designtest
for d in $A/x/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/r-new && mkdir -p $T/r-new $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $T/r-new --extra-packages "$pkgs" -F $T/resources.ap_
# Only R files that changed are replaced, so an unchanged R does not force a recompile.
(cd $T/r-new && find . -name R.java) | while read -r f; do
  if ! cmp -s "$T/r-new/$f" "$T/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$T/generated-sources/r/$f")" && cp "$T/r-new/$f" "$T/generated-sources/r/$f"
    # Kotlin inlines R's constants: classes compiled against the old ids must be compiled again.
    rm -rf $T/classes $T/test-classes $T/kotlin-ic
  fi
done

mkdir -p $T/generated-sources/r/nl/brileto/designtest
[ -f $T/generated-sources/r/nl/brileto/designtest/BuildConfig.java ] || cat > $T/generated-sources/r/nl/brileto/designtest/BuildConfig.java <<JAVA
package nl.brileto.designtest;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.eventinsight.app173";
    public static final String BUILD_TYPE = "release";
}
JAVA

mkdir -p $T/generated-test-resources/com/android/tools
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=nl.eventinsight.app173
PROPS
