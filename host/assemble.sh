#!/bin/bash
# Assemble the IDE host into host/eclipse: the Eclipse 4.30 workbench and third-party bundles of host/pom.xml (from
# Maven Central), then the project's bundles (target/*.jar of every module of the root pom.xml: run `mvn install`
# first), then configuration/config.ini. Needs mvn, JDK 17, python3, unzip. Exits non-zero if a module has no bundle jar.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$HERE"); cd "$HERE"
P=eclipse/plugins
rm -rf m2-jars $P; mkdir -p $P
mvn -B -q dependency:copy-dependencies -DoutputDirectory="$HERE/m2-jars"
# plain jars wrapped into bundles: batik-css & co. (e4.ui.css.core needs bundle org.apache.batik.css), junit + hamcrest-core
( cd m2-jars && EXPORT_PREFIX=org.apache.batik,org.apache.xmlgraphics,org.w3c.dom.svg,org.w3c.dom.smil \
  python3 ../wrap/wrap.py ../$P/org.apache.batik.css_1.17.0.jar org.apache.batik.css 1.17.0 \
  'org.w3c.css.sac;version="[1.3.0,2.0.0)",org.w3c.css.sac.helpers;version="[1.3.0,2.0.0)"' \
  batik-css-1.17.jar batik-util-1.17.jar batik-constants-1.17.jar batik-i18n-1.17.jar batik-shared-resources-1.17.jar \
  xmlgraphics-commons-2.9.jar xml-apis-ext-1.3.04.jar commons-io-2.11.0.jar commons-logging-1.0.4.jar
  python3 ../wrap/wrap.py ../$P/org.junit_4.13.2.jar org.junit 4.13.2 '' junit-4.13.2.jar hamcrest-core-1.3.jar ) >/dev/null
# manifests adjusted: commons-jxpath's mandatory imports of javax.servlet/jsp, beanutils, jdom become optional;
# EMF Validation 1.1 (2007) asks for org.eclipse.emf.ecore.edit (its IItemLabelProvider is in org.eclipse.emf.edit now)
# and com.ibm.icu [3.4.3,4.0.0) (the host has icu4j 74.1)
python3 wrap/optional_imports.py m2-jars/commons-jxpath-1.3.jar $P/org.apache.commons.jxpath_1.3.0.jar \
  javax.servlet,org.apache.commons.beanutils,org.jdom
python3 wrap/set_header.py m2-jars/validation-1.1.0-v200706071520.jar $P/org.eclipse.emf.validation_1.1.0.v200706071520.jar \
  Require-Bundle 'org.eclipse.emf.ecore;visibility:=reexport,org.eclipse.emf.edit,org.eclipse.emf.ecore.edit,org.eclipse.core.expressions,org.eclipse.core.runtime,com.ibm.icu,org.eclipse.core.resources'
# Lucene (of help.base) as the bundles help.base requires, each importing the packages of those before it
pkgs() { unzip -Z1 "$1" | grep '/.*\.class$' | grep -v '^META-INF' | sed 's|/[^/]*$||; s|/|.|g' | sort -u | paste -sd, ; }
( cd m2-jars && C=$(pkgs lucene-core-9.8.0.jar) && A=$(pkgs lucene-analysis-common-9.8.0.jar) \
  && python3 ../wrap/wrap.py ../$P/org.apache.lucene.core_9.8.0.jar org.apache.lucene.core 9.8.0 '' lucene-core-9.8.0.jar \
  && python3 ../wrap/wrap.py ../$P/org.apache.lucene.analysis-common_9.8.0.jar org.apache.lucene.analysis-common 9.8.0 "$C" lucene-analysis-common-9.8.0.jar \
  && python3 ../wrap/wrap.py ../$P/org.apache.lucene.analysis-smartcn_9.8.0.jar org.apache.lucene.analysis-smartcn 9.8.0 "$C,$A" lucene-analysis-smartcn-9.8.0.jar ) >/dev/null
# put JAR: copy a bundle jar to plugins/BSN_VERSION.jar (fails if it is not a bundle)
put() {
  local bsn ver; bsn=$(./hdr.sh "$1" Bundle-SymbolicName | sed 's/;.*//; s/ //g'); ver=$(./hdr.sh "$1" Bundle-Version | tr -d ' ')
  [ -n "$bsn" ] && cp "$1" "$P/${bsn}_${ver:-0.0.0}.jar"
}
for j in m2-jars/*.jar; do
  case $(basename "$j") in batik-*|xmlgraphics-commons-*|xml-apis-ext-*|commons-logging-*|commons-jxpath-*|junit-*|hamcrest-*|validation-*|lucene-*) continue;; esac
  put "$j" || echo "skip non-bundle $j"
done
# the project's bundles and stand-ins: every module of the root pom.xml
bad=0
for m in $(sed -n 's:.*<module>\(.*\)</module>.*:\1:p' "$ROOT/pom.xml"); do
  grep -q '<packaging>pom</packaging>' "$ROOT/$m/pom.xml" 2>/dev/null && continue
  j=$(ls "$ROOT/$m"/target/*.jar 2>/dev/null | grep -v -e '-sources\.jar$' -e '-tests\.jar$' | head -1 || true)
  [ -n "$j" ] && put "$j" || { echo "ERROR: module $m: no bundle jar in $m/target (run mvn install first)"; bad=1; }
done
python3 gen-config.py
echo "plugins: $(ls $P | wc -l) jars, $(du -sh $P | cut -f1)"
exit $bad
