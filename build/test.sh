#!/usr/bin/env bash
# Builds and runs every test. The library editor's tests need an interface named eth* with a
# private IPv4 address, which this machine lacks: they run in a network namespace made here
# (as root), on a veth pair of its own, so their traffic never leaves this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test
ns=cpp-lan
ip netns del "$ns" 2> /dev/null || true
ip netns add "$ns"
trap 'ip netns del "$ns" 2> /dev/null || true' EXIT
ip netns exec "$ns" sh -c 'ip link set lo up &&
  ip link add eth0 type veth peer name eth1 &&
  ip addr add 10.77.0.2/24 dev eth0 && ip link set eth0 up && ip link set eth1 up'
ip netns exec "$ns" mvn -B -o surefire:test -Dtest='LibraryEditor*Test'
