// Stands in for the node's CLI (the program that runs agents on this computer), for the commands
// NodeHost gives it: --version; auth status|request|wait --json (the device link, through the
// server's /v1/auth/request and /v1/auth/response); daemon start-sync|stop|list. Its daemon is the
// stand-in machine of stubs/machine, signed in with the link's token and account key. Environment
// as NodeHost passes it: HAPPIER_SERVER_URL (the address to dial), HAPPIER_PUBLIC_SERVER_URL,
// HAPPIER_HOME_DIR (the CLI's home: the link and the daemon's logs), ZENMEREX_WORK_HOME.
import fs from 'node:fs';
import path from 'node:path';
import crypto from 'node:crypto';
import { spawn } from 'node:child_process';
import { createRequire } from 'node:module';

const here = path.dirname(new URL(import.meta.url).pathname);
const version = JSON.parse(fs.readFileSync(path.join(here, '../ZENMEREX-BUILD.json'), 'utf8')).versionId;
const stubs = JSON.parse(fs.readFileSync(path.join(here, '../standin.json'), 'utf8')).stubs;
const nacl = createRequire(path.join(stubs, 'machine/machine.js'))('tweetnacl');
const home = process.env.HAPPIER_HOME_DIR || path.join(process.env.HOME || '.', '.happier');
const dial = (process.env.HAPPIER_SERVER_URL || '').replace(/\/+$/, '');
const server = (process.env.HAPPIER_PUBLIC_SERVER_URL || dial).replace(/\/+$/, '');
// The link lies where the CLI keeps it and NodeRemote.readCliLink reads it: servers/<id>/access.key
// (the machine's token) and, while the daemon runs, daemon.state.json beside it (pid, machine id).
const serverDir = path.join(home, 'servers', crypto.createHash('sha256').update(server).digest('hex').slice(0, 16));
const accessFile = path.join(serverDir, 'access.key');
const daemonFile = path.join(home, 'standin-daemon.json');
const [cmd, sub, ...rest] = process.argv.slice(2);
const opt = (name) => { const i = rest.indexOf(name); return i >= 0 ? rest[i + 1] : undefined; };
const say = (o) => console.log(JSON.stringify(o));
const read = (f) => { try { return JSON.parse(fs.readFileSync(f, 'utf8')); } catch (e) { return null; } };
fs.mkdirSync(home, { recursive: true });

async function ask(publicKey) {
  const r = await fetch(dial + '/v1/auth/request', {
    method: 'POST', headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ publicKey, supportsV2: true }),
  });
  if (!r.ok) throw new Error('the server answered ' + r.status);
  return r.json();
}

/** Opens ephemeral public key || nonce || box, sealed to the link's key: 0x00 || the account key. */
function open(b64, secretKey) {
  const e = Buffer.from(b64, 'base64');
  const plain = e.length > 56 && nacl.box.open(e.subarray(56), e.subarray(32, 56), e.subarray(0, 32), secretKey);
  if (!plain || plain.length !== 33 || plain[0] !== 0) throw new Error('the answer is not an account key');
  return Buffer.from(plain.subarray(1));
}

async function main() {
  if (cmd === '--version') return console.log(version);
  if (cmd === 'auth' && sub === 'status') {
    const a = read(accessFile);
    return say({ ok: true, data: { authenticated: !!a && a.server === server } });
  }
  if (cmd === 'auth' && sub === 'request') {
    const keys = nacl.box.keyPair();
    const publicKey = Buffer.from(keys.publicKey).toString('base64');
    fs.writeFileSync(path.join(home, 'standin-link.json'), JSON.stringify({ publicKey, secretKey: Buffer.from(keys.secretKey).toString('base64') }));
    await ask(publicKey);
    return say({ publicKey });
  }
  if (cmd === 'auth' && sub === 'wait') {
    const link = read(path.join(home, 'standin-link.json'));
    if (!link || link.publicKey !== opt('--public-key')) return say({ success: false, error: 'no such request' });
    const end = Date.now() + 170_000;
    while (Date.now() < end) {
      const r = await ask(link.publicKey);
      if (r.state === 'authorized') {
        const machineKey = open(r.response, Buffer.from(link.secretKey, 'base64'));
        const machineId = crypto.createHash('sha256').update(link.publicKey).digest('hex').slice(0, 24);
        fs.mkdirSync(serverDir, { recursive: true });
        fs.writeFileSync(accessFile, JSON.stringify({ server, token: r.token, machineKey: machineKey.toString('base64'), machineId }));
        return say({ success: true, machineId });
      }
      await new Promise((ok) => setTimeout(ok, 1000));
    }
    return say({ success: false, error: 'not approved in time' });
  }
  if (cmd === 'daemon' && sub === 'start-sync') return daemon();
  if (cmd === 'daemon' && sub === 'stop') {
    const d = read(daemonFile);
    if (d) { try { process.kill(d.pid, 'SIGTERM'); } catch (e) { /* already gone */ } fs.rmSync(daemonFile, { force: true }); fs.rmSync(path.join(serverDir, 'daemon.state.json'), { force: true }); }
    return say({ ok: true });
  }
  // The stand-in machine keeps its sessions to itself, so no turn is reported as running.
  if (cmd === 'daemon' && sub === 'list') return console.log('No active sessions');
  console.error('unknown command: ' + process.argv.slice(2).join(' '));
  process.exit(2);
}

/** Runs the stand-in machine and writes the connection lines NodeHost reads into its log. */
function daemon() {
  const logs = path.join(home, 'logs');
  fs.mkdirSync(logs, { recursive: true });
  const log = path.join(logs, new Date().toISOString().slice(0, 10) + '-pid-' + process.pid + '-daemon.log');
  const line = (text) => fs.appendFileSync(log, new Date().toISOString() + ' ' + text + '\n');
  const a = read(accessFile);
  if (!a) { line('[DAEMON] not signed in'); process.exit(1); }
  fs.writeFileSync(daemonFile, JSON.stringify({ pid: process.pid, version }));
  fs.writeFileSync(path.join(serverDir, 'daemon.state.json'), JSON.stringify({ pid: process.pid, machineId: a.machineId }));
  const folder = process.env.ZENMEREX_WORK_HOME || process.env.HOME;
  const machine = spawn(process.execPath, [path.join(stubs, 'machine/machine.js'), '--server', dial,
    '--token', a.token, '--machine-key', a.machineKey, '--folder', folder, '--id', a.machineId], { stdio: ['ignore', 'pipe', 'pipe'] });
  machine.stdout.on('data', (d) => { line(String(d).trim()); if (/ready/.test(String(d))) line('[API MACHINE] Connected to server'); });
  machine.stderr.on('data', (d) => line(String(d).trim()));
  machine.on('exit', (code) => { line('[API MACHINE] Disconnected from server'); process.exit(code === null ? 1 : code); });
  for (const s of ['SIGTERM', 'SIGINT']) process.on(s, () => machine.kill('SIGTERM'));
}

main().catch((e) => { console.error(e.message); process.exit(1); });
