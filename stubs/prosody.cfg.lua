-- XMPP server for runs and tests (Debian's prosody); stand-ins.sh fills in @WORK@ and @HERE@.
run_as_root = true
daemonize = false
pidfile = "@WORK@/prosody.pid"
data_path = "@WORK@/prosody-data"
log = { info = "@WORK@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 6222 }
s2s_ports = { }
authentication = "internal_plain"
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "pep", "vcard_legacy", "offline", "admin_shell" }
modules_disabled = { "s2s" }
ssl = { certificate = "@HERE@/tls/server.crt", key = "@HERE@/tls/server.key" }
VirtualHost "talk.c2c.iqubecloud.com"
