#!/bin/sh
# Device stand-in's network: runs SmartSocket.java (beside this script) for N sockets (default 1)
# in a network namespace joined to this machine by a veth pair; this side is 10.88.0.1/24, the
# sockets are 10.88.0.2, 10.88.0.3, ... Run as root. Ctrl-C, or SECONDS when given, ends it and
# removes the namespace and the pair.
# Usage: stubs/device/run.sh [N] [SECONDS]
set -e
count=${1:-1}
ns=smartsockets
here=$(cd "$(dirname "$0")" && pwd)
cleanup() {
	ip netns del $ns 2>/dev/null || true
	ip link del sk-host 2>/dev/null || true
}
ip netns add $ns
trap cleanup EXIT
trap 'exit 130' INT TERM
ip link add sk-host type veth peer name sk-dev netns $ns
ip addr add 10.88.0.1/24 brd + dev sk-host
ip link set sk-host up
ip netns exec $ns ip link set lo up
addresses=""
for i in $(seq 1 "$count"); do
	ip netns exec $ns ip addr add 10.88.0.$((i + 1))/24 brd + dev sk-dev
	addresses="$addresses 10.88.0.$((i + 1))"
done
ip netns exec $ns ip link set sk-dev up
if [ -n "$2" ]; then
	timeout "$2" ip netns exec $ns java "$here/SmartSocket.java" $addresses || true
else
	ip netns exec $ns java "$here/SmartSocket.java" $addresses || true
fi
