#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the classes of the AARs that the
# dependency plugin copied, writes each library's R class from its R.txt (Debian's aapt cannot
# compile their resources), and builds the app's R and resource package with aapt.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf r && mkdir -p r classes test-classes
for aar in aar/*.aar aar-test/*.aar; do
  salida=classes; [[ $aar == aar-test/* ]] && salida=test-classes
  unzip -p "$aar" classes.jar > r/classes.jar && unzip -qo r/classes.jar -x META-INF/MANIFEST.MF -d $salida
  paquete=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  unzip -p "$aar" R.txt 2>/dev/null > "r/$paquete $salida.txt" || true
done
# R.txt holds 0x0 placeholders: each type/name gets its own id, the same in every library.
cat r/*.txt | awk '$1 == "int" && $2 != "styleable" {print $2, $3}' | sort -u |
  awk '{printf "%s %s 0x%x\n", $1, $2, 2113929216 + NR}' > r/ids
for txt in r/*\ *.txt; do
  [ -s "$txt" ] || continue
  nombre=${txt#r/}; paquete=${nombre% *}; salida=${nombre##* }; salida=${salida%.txt}
  carpeta=r/java/$salida/${paquete//.//} && mkdir -p $carpeta
  awk -v paquete="$paquete" 'NR == FNR {id[$1 " " $2] = $3; next}
    { valor = ($1 == "int" && $2 != "styleable") ? id[$2 " " $3] : substr($0, index($0, $4))
      campos[$2] = campos[$2] "    public static " $1 " " $3 " = " valor ";\n" }
    END { print "package " paquete ";\npublic final class R {"
          for (t in campos) print "  public static final class " t " {\n" campos[t] "  }"
          print "}" }' r/ids "$txt" > $carpeta/R.java
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -J r/java/classes -F app.ap_
javac -nowarn -d classes $(find r/java/classes -name '*.java')
javac -nowarn -d test-classes $(find r/java/test-classes -name '*.java')
