#!/bin/sh
# Builds what javac does not: the agent's SSL keystore (a new key each clean build, never committed),
# the stand-ins in stubs/ and the run folder target/run that the README's start command uses.
set -e
cd "$(dirname "$0")"
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
KS=target/classes/newagent/ift.ks
[ -f $KS ] || keytool -genkeypair -alias ift -keyalg RSA -keysize 1024 -validity 3650 -dname CN=agent \
	-storetype JKS -keystore $KS -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD 2>/dev/null
R=target/run
mkdir -p $R/native $R/agent $R/DBflushAgent target/stubs
for l in NRC CommFunc VdsRaid; do
	gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -o $R/native/lib$l.so stubs/$l.c
done
javac -nowarn -cp target/classes -d target/stubs stubs/QuadeFen/DBSettingImpl.java
jar cf $R/DBflushAgent/dbset.jar -C target/stubs .
for f in controllers.txt volumes.txt; do [ -f $R/agent/$f ] || cp stubs/$f $R/agent/; done
