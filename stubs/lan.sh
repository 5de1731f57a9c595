#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi LAN: runs a command inside a network namespace of its own that
# holds only lo and a veth pair on 10.200.0.0/24 (the phone at 10.200.0.2, a second host number,
# 10.200.0.254, for a box), so that SetActivity's scan of the /24 never leaves this machine.
# Needs root and iproute2.  Usage: stubs/lan.sh COMMAND [ARGS...]
set -eu
ns=fenvatra-lan
ip netns del "$ns" 2>/dev/null || true
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip netns exec "$ns" ip link add lan0 type veth peer name lan1
ip netns exec "$ns" ip addr add 10.200.0.2/24 dev lan0
ip netns exec "$ns" ip addr add 10.200.0.254/24 dev lan1
for link in lo lan0 lan1; do ip netns exec "$ns" ip link set "$link" up; done
ip netns exec "$ns" "$@"
