#!/usr/bin/env bash
# Stand-in for the board's broker: Debian's mosquitto on this machine. Generates, where missing, a
# test CA, a server certificate for luci.local and the client certificate and key that Scenari
# loads from certificates/beaglebone/, writes the password file for scenari-user and (re)starts
# mosquitto: TLS with client certificates on 127.0.0.1:8883 for the service, and a plain loopback
# listener on 127.0.0.1:1884 where mosquitto_pub/mosquitto_sub play the lights and buttons.
set -e
BASE=/home/debian/CONFIG/scenari/certificates
CLI=$BASE/beaglebone
SRV=$BASE/broker
mkdir -p "$CLI" "$SRV"
if [ ! -e "$SRV/ca.key" ] || [ ! -e "$CLI/clientGruppo2.key" ]; then
	openssl req -x509 -new -nodes -newkey rsa:2048 -days 3650 -subj "/CN=scenari test CA" \
		-keyout "$SRV/ca.key" -out "$CLI/caGruppo2.crt" 2>/dev/null
	openssl genrsa -out "$SRV/server.key" 2048 2>/dev/null
	openssl req -new -key "$SRV/server.key" -subj "/CN=luci.local" -out "$SRV/server.csr"
	openssl x509 -req -in "$SRV/server.csr" -CA "$CLI/caGruppo2.crt" -CAkey "$SRV/ca.key" -CAserial "$SRV/ca.srl" -CAcreateserial \
		-days 3650 -extfile <(printf 'subjectAltName=DNS:luci.local') -out "$SRV/server.crt" 2>/dev/null
	openssl genrsa -traditional -out "$CLI/clientGruppo2.key" 2048 2>/dev/null
	openssl req -new -key "$CLI/clientGruppo2.key" -subj "/CN=scenari-user" -out "$SRV/client.csr"
	openssl x509 -req -in "$SRV/client.csr" -CA "$CLI/caGruppo2.crt" -CAkey "$SRV/ca.key" -CAserial "$SRV/ca.srl" -CAcreateserial \
		-days 3650 -out "$CLI/clientGruppo2.crt" 2>/dev/null
fi
rm -f "$SRV/passwd"
touch "$SRV/passwd"
mosquitto_passwd -b "$SRV/passwd" scenari-user '<MQTT_PASSWORD>'
cat > "$SRV/mosquitto.conf" <<CONF
user root
per_listener_settings true
listener 8883 127.0.0.1
cafile $CLI/caGruppo2.crt
certfile $SRV/server.crt
keyfile $SRV/server.key
require_certificate true
password_file $SRV/passwd
allow_anonymous false
listener 1884 127.0.0.1
allow_anonymous true
CONF
pkill -f "mosquitto -c $SRV/mosquitto.conf" && sleep 1 || true
mosquitto -c "$SRV/mosquitto.conf" -d
sleep 1
