#!/usr/bin/env bash
# Builds the project and runs all its tests on this machine (as root). First it installs what the
# tests need when missing and starts it: Debian's snmpd on 127.0.0.1:161, snmpsim simulating a
# managed switch on 127.0.0.2:161, MariaDB with the schema, and Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)

need=""
command -v snmpd >/dev/null || need="$need snmpd"
command -v snmptrap >/dev/null || need="$need snmp"
command -v snmpsimd >/dev/null || need="$need snmpsim"
command -v Xvfb >/dev/null || need="$need xvfb"
command -v mvn >/dev/null || need="$need maven"
if [ -n "$need" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi

run=/tmp/elrovex-test
pkill -x snmpd || true
pkill -f snmpsimd || true
sleep 1
rm -rf "$run"
mkdir -p "$run/mibs" "$run/persist" "$run/simcache"

# snmpd reads only the test config; no MIB files are loaded
SNMP_PERSISTENT_DIR="$run/persist" MIBS= snmpd -C -c "$top/src/test/resources/agents/snmpd.conf" \
  -M "$run/mibs" -Lf "$run/snmpd.log" -p "$run/snmpd.pid"

# snmpsim runs as nobody, which must read the data and write the cache and log
cp -r "$top/src/test/resources/agents/switch" "$run/switch"
chown -R nobody:nogroup "$run/switch" "$run/simcache"
chmod 777 "$run"
setsid snmpsimd --data-dir="$run/switch" --cache-dir="$run/simcache" \
  --agent-udpv4-endpoint=127.0.0.2:161 --process-user=nobody --process-group=nogroup \
  --logging-method=file:"$run/snmpsim.log" > "$run/snmpsim.out" 2>&1 < /dev/null &

if [ -z "${DISPLAY:-}" ]; then
  pkill -f "Xvfb :99" && sleep 1 || true
  setsid Xvfb :99 -screen 0 1280x1024x24 > "$run/xvfb.log" 2>&1 < /dev/null &
  export DISPLAY=:99
fi

# start MariaDB when it is not running
if ! mariadb -e 'select 1' >/dev/null 2>&1; then
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  for i in $(seq 1 30); do mariadb -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < src/main/resources/schema.sql

for i in $(seq 1 30); do
  snmpget -v2c -c public -M "$run/mibs" -t 1 -r 0 127.0.0.2 1.3.6.1.2.1.1.5.0 >/dev/null 2>&1 && break
  sleep 1
done

mvn -B test
