#!/usr/bin/env bash
# Stand-in for the AWS IoT Core MQTT broker that NCWAwsIotManager connects to (tests and CI only).
# Debian's mosquitto serves MQTT 5 over websockets + TLS on port 443 (what the SDK's SigV4 websocket
# builder dials for the endpoint "localhost") and plain MQTT on 127.0.0.1:1883 (the backend stand-in
# publishes bot replies there with mosquitto_pub). The certificate for localhost comes from a
# throwaway CA made here and added to the system trust store, where aws-crt looks on Linux.
# Anonymous access; the SigV4 query string is ignored. Needs root (port 443, trust store) and Debian's
# mosquitto, mosquitto-clients and openssl (.ci/run installs them).
#
# Usage: stubs/mqtt-broker.sh start|stop|status     state in $MQTT_STANDIN_DIR (default /tmp/obletor-mqtt)
set -euo pipefail
DIR=${MQTT_STANDIN_DIR:-/tmp/obletor-mqtt}
CONF=$DIR/mosquitto.conf PIDFILE=$DIR/mosquitto.pid LOG=$DIR/mosquitto.log
SYS_CA=/usr/local/share/ca-certificates/mqtt-standin-test-ca.crt
say() { printf '[mqtt-broker] %s\n' "$*" >&2; }
die() { say "ERROR: $*"; exit 1; }

make_certs() {
    if [ -s "$DIR/server.crt" ] && openssl x509 -checkend 604800 -noout -in "$DIR/server.crt" >/dev/null 2>&1 \
        && openssl verify -CAfile "$DIR/ca.crt" "$DIR/server.crt" >/dev/null 2>&1; then return 0; fi
    say "making a throwaway CA and a certificate for localhost"
    ( cd "$DIR" && umask 077
      openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -keyout ca.key -out ca.crt \
          -subj "/CN=mqtt stand-in test CA $(date +%s)" -addext "basicConstraints=critical,CA:TRUE" \
          -addext "keyUsage=critical,keyCertSign,cRLSign" >/dev/null 2>&1
      openssl req -newkey rsa:2048 -nodes -sha256 -keyout server.key -out server.csr -subj "/CN=localhost" >/dev/null 2>&1
      printf '%s\n' "subjectAltName=DNS:localhost,IP:127.0.0.1,IP:::1" "basicConstraints=critical,CA:FALSE" \
          "keyUsage=critical,digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth" > server.ext
      openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -sha256 -days 825 \
          -extfile server.ext -out server.crt >/dev/null 2>&1
      chmod 644 ca.crt server.crt )
}

trust_ca() {
    cmp -s "$DIR/ca.crt" "$SYS_CA" && return 0
    say "adding the CA to the system trust store"
    local fresh=(); [ -e "$SYS_CA" ] && fresh=(--fresh)
    install -m 644 "$DIR/ca.crt" "$SYS_CA"
    update-ca-certificates "${fresh[@]}" >/dev/null 2>&1 || die "update-ca-certificates failed"
}

# mosquitto 2.0.11 must stay root to bind 443 for websockets (it binds [::]:443 whatever the address).
write_config() {
    printf '%s\n' "user root" "allow_anonymous true" "persistence false" "log_dest file $LOG" \
        "connection_messages true" "listener 1883 127.0.0.1" "protocol mqtt" \
        "listener 443" "protocol websockets" "certfile $DIR/server.crt" "keyfile $DIR/server.key" > "$CONF"
}

running_pid() {
    [ -s "$PIDFILE" ] || return 1
    local pid; pid=$(cat "$PIDFILE")
    tr '\0' ' ' 2>/dev/null < "/proc/$pid/cmdline" | grep -qF -- "mosquitto -c $CONF" || return 1
    echo "$pid"
}

listening() {
    awk -v p="$(printf ':%04X' "$1")" '$4 == "0A" && substr($2, length($2) - 4) == p { f = 1 } END { exit !f }' \
        /proc/net/tcp /proc/net/tcp6 2>/dev/null
}

start() {
    [ "$(id -u)" = 0 ] || die "run as root"
    [ -x /usr/sbin/mosquitto ] && command -v mosquitto_pub >/dev/null && command -v openssl >/dev/null || die "needs mosquitto, mosquitto-clients, openssl"
    mkdir -p "$DIR"
    make_certs; trust_ca; write_config
    if pid=$(running_pid); then say "already running, PID $pid"; return 0; fi
    for p in 1883 443; do listening $p && die "port $p is already in use"; done
    : > "$LOG"
    nohup /usr/sbin/mosquitto -c "$CONF" >>"$DIR/mosquitto.stdout" 2>&1 </dev/null &
    echo $! > "$PIDFILE"
    for _ in $(seq 1 100); do
        kill -0 "$(cat "$PIDFILE")" 2>/dev/null || { tail -n 20 "$LOG" >&2; die "mosquitto exited"; }
        if listening 1883 && listening 443; then say "listening on 127.0.0.1:1883 and :443 (wss)"; return 0; fi
        sleep 0.1
    done
    die "mosquitto did not listen within 10 s"
}

stop() {
    local pid
    pid=$(running_pid) || { rm -f "$PIDFILE"; say "not running"; return 0; }
    kill -TERM "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -KILL "$pid" 2>/dev/null || true
    rm -f "$PIDFILE"; say "stopped PID $pid"
}

case "${1:-start}" in
    start) start ;;
    stop) stop ;;
    status) if pid=$(running_pid); then say "running, PID $pid"; else say "not running"; exit 1; fi ;;
    *) die "usage: $0 start|stop|status" ;;
esac
