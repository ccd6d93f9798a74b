#!/usr/bin/env bash
# Starts the launcher on this machine against the stand-in services (see README): makes a
# throw-away self-signed certificate with keytool, starts stubs/services/ServiceStandIn.java in
# the background, waits until it listens, runs the launcher with the given arguments, pointed at
# the stand-in by stubs/hosts and the stand-in's trust store, then stops the stand-in.
# Port 443 needs root. STAND_IN_PLAYER, STAND_IN_ONLINE and STAND_IN_MAX set what the stand-in
# answers (player name, players online, player slots).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
work=$(mktemp -d)
stand_in=
trap '[ -n "$stand_in" ] && kill "$stand_in" 2>/dev/null; rm -rf "$work"' EXIT
password=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
names=login.live.com,login.microsoftonline.com,user.auth.xboxlive.com,xsts.auth.xboxlive.com,api.minecraftservices.com
"$JAVA_HOME/bin/keytool" -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 2 \
	-dname CN=stand-in -ext "SAN=dns:${names//,/,dns:}" -storetype PKCS12 \
	-keystore "$work/server.p12" -storepass "$password" -keypass "$password" 2>/dev/null
"$JAVA_HOME/bin/keytool" -exportcert -alias stand-in -keystore "$work/server.p12" \
	-storepass "$password" -file "$work/server.cer" 2>/dev/null
"$JAVA_HOME/bin/keytool" -importcert -noprompt -alias stand-in -file "$work/server.cer" \
	-storetype PKCS12 -keystore "$work/trust.p12" -storepass "$password" >/dev/null 2>&1
"$JAVA_HOME/bin/java" stubs/services/ServiceStandIn.java "$work/server.p12" "$password" \
	"${STAND_IN_PLAYER:-Joueur}" "${STAND_IN_ONLINE:-3}" "${STAND_IN_MAX:-20}" > "$work/stand-in.log" 2>&1 &
stand_in=$!
until grep -q listening "$work/stand-in.log"; do
	kill -0 "$stand_in" 2>/dev/null || { cat "$work/stand-in.log" >&2; exit 1; }
	sleep 0.2
done
"$JAVA_HOME/bin/java" -Djdk.net.hosts.file=stubs/hosts \
	-Djavax.net.ssl.trustStore="$work/trust.p12" -Djavax.net.ssl.trustStorePassword="$password" \
	-jar target/TorleFenLauncher.jar "$@"
