#!/usr/bin/env bash
# Builds cacheproxy and runs its tests against Redis servers started here on 127.0.0.1:
# one standalone server, three masters (m1 and m2 watched by one sentinel, a third
# for the sentinel test to add), and a three-master cluster. The servers are stopped
# by their process ids whatever the outcome; the script exits with the tests' status.
set -u
cd "$(dirname "$0")"
base=${REDIS_TEST_PORT:-17000}
standalone=$base masters="$((base + 1)),$((base + 2))" extra=$((base + 3))
sentinel=$((base + 10)) cluster=($((base + 21)) $((base + 22)) $((base + 23)))
dir=$(mktemp -d)
pids=()
stop() { kill "${pids[@]}" 2>/dev/null; wait "${pids[@]}" 2>/dev/null; rm -rf "$dir"; }
trap stop EXIT

# start PORT [ARG...]: a redis-server on PORT with its own folder
start() {
  local port=$1; shift
  mkdir -p "$dir/$port"
  redis-server --bind 127.0.0.1 --port "$port" --dir "$dir/$port" --save '' --appendonly no "$@" \
    > "$dir/$port.log" 2>&1 &
  pids+=($!)
}
ready() {
  for _ in $(seq 100); do
    [ "$(redis-cli -p "$1" ping 2>/dev/null)" = PONG ] && return 0
    sleep 0.1
  done
  echo "redis on port $1 did not start:"; cat "$dir/$1.log"; exit 1
}

start "$standalone"
for port in ${masters//,/ } "$extra"; do start "$port"; done
for port in "${cluster[@]}"; do start "$port" --cluster-enabled yes --cluster-config-file nodes.conf; done
mkdir -p "$dir/$sentinel"
m=1
{ echo "bind 127.0.0.1"; echo "port $sentinel"; echo "dir $dir/$sentinel"
  for port in ${masters//,/ }; do echo "sentinel monitor m$m 127.0.0.1 $port 1"; m=$((m + 1)); done
} > "$dir/sentinel.conf"
redis-server "$dir/sentinel.conf" --sentinel > "$dir/$sentinel.log" 2>&1 &
pids+=($!)
for port in "$standalone" ${masters//,/ } "$extra" "$sentinel" "${cluster[@]}"; do ready "$port"; done

redis-cli --cluster create "${cluster[@]/#/127.0.0.1:}" --cluster-replicas 0 --cluster-yes > "$dir/cluster.log" 2>&1 \
  || { cat "$dir/cluster.log"; exit 1; }
for port in "${cluster[@]}"; do
  for _ in $(seq 100); do
    redis-cli -p "$port" cluster info | grep -q cluster_state:ok && break
    sleep 0.1
  done
done

mvn -B -ntp test -Dredis.standalone="$standalone" -Dredis.masters="$masters" -Dredis.extraMaster="$extra" \
  -Dredis.sentinel="$sentinel" -Dredis.cluster="${cluster[0]}" "$@"
