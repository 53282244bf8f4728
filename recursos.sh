#!/usr/bin/env bash
# Paso de la compilación (lo lanza Maven en generate-sources): desempaqueta los AAR que
# maven-dependency-plugin copia en target/aar (clases a target/classes) y compila con aapt
# los recursos de la app y de las librerías: R.java en target/generated-sources/r y el apk
# de recursos target/recursos.ap_ que lee Robolectric.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
AAR=target/aar-x
GEN=target/generated-sources/r
rm -rf "$AAR" "$GEN"
mkdir -p "$AAR" "$GEN" target/classes
RES=()
PAQUETES=()
for f in target/aar/*.aar; do
    d="$AAR/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -qo "$j" -d target/classes
    done
    if [ -d "$d/res" ]; then
        # aapt 1 no entiende la forma corta <id name="x"/>
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
        RES+=(-S "$d/res")
    fi
    paquete=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # los R de lifecycle-runtime y lifecycle-viewmodel-savedstate ya están en src/main/java
    case "$paquete" in androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) continue;; esac
    [ -s "$d/R.txt" ] && PAQUETES+=("$paquete")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${PAQUETES[*]}")" -J "$GEN" -F target/recursos.ap_
