#!/usr/bin/env node
// Stand-in for a computer's daemon and its agent, for tests and local runs of the desktop client
// (HappierClient's machines, RPC, files and agent chats); not the real daemon. It signs in to the
// account with its recovery key, registers a machine whose data key is sealed to the account,
// keeps a socket to the server and answers the RPC calls routed to it: files, shell and terminal
// in the folder it is given, agent sessions whose agent answers each message with a reply
// computed from it, uploads into a session's folder, a few daemon reports, the MCP connectors in
// the agents' config files in the folder, its echo agent as a model service, and the account's own
// card tables and games (it deals them and plays its assistants' moves). Params and results
// travel sealed ({v:2, sealed}) with the machine's key, or with a session's key for the calls of
// a session.
//
//   node machine.js --server URL --key RECOVERY_KEY --folder DIR [--name NAME] [--id ID]
//   node machine.js --server URL --token TOKEN --machine-key KEY --folder DIR --id ID   (after a device link)
//
// Prints `machine <id> ready` once it is on line.
'use strict';
const crypto = require('node:crypto');
const fs = require('node:fs');
const os = require('node:os');
const path = require('node:path');
const { spawn, execFile } = require('node:child_process');
const nacl = require('tweetnacl');
const { io } = require('socket.io-client');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const server = (args.server || '').replace(/\/+$/, '');
const root = path.resolve(args.folder || process.cwd());
if (!server || !(args.key || (args.token && args['machine-key']))) {
  console.error('usage: node machine.js --server URL (--key RECOVERY_KEY | --token TOKEN --machine-key KEY) --folder DIR [--name NAME] [--id ID]');
  process.exit(2);
}
const logPath = path.join(os.tmpdir(), 'standin-machine-' + process.pid + '.log');
function log(line) { fs.appendFileSync(logPath, new Date().toISOString() + ' ' + line + '\n'); }

// ---- keys: the recovery key (base32 as the app shows it, or base64url) ----

function secretOf(text) {
  const alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';
  const norm = text.toUpperCase().replace(/0/g, 'O').replace(/1/g, 'I').replace(/8/g, 'B').replace(/9/g, 'G').replace(/[^A-Z2-7]/g, '');
  const out = [];
  let buffer = 0;
  let bits = 0;
  for (const c of norm) {
    buffer = ((buffer << 5) | alphabet.indexOf(c)) & 0xfff;
    bits += 5;
    if (bits >= 8) { bits -= 8; out.push((buffer >> bits) & 0xff); }
  }
  if (out.length === 32) return Buffer.from(out);
  const raw = Buffer.from(text.trim(), 'base64url');
  if (raw.length === 32) return raw;
  throw new Error('the key is not a recovery key');
}

// With a recovery key the machine signs in itself; a device link hands it a token and the account key instead.
const secret = args.key ? secretOf(args.key) : null;
const signKey = secret && crypto.createPrivateKey({ key: Buffer.concat([Buffer.from('302e020100300506032b657004220420', 'hex'), secret]), format: 'der', type: 'pkcs8' });
const publicKey = signKey ? crypto.createPublicKey(signKey).export({ format: 'der', type: 'spki' }).subarray(-32) : null;
// The account's content key pair: the box secret is the first half of SHA-512 of the derived seed.
// With --machine-key the key given is that box secret itself (what a linked device receives).
const seed = secret ? Buffer.from(crypto.hkdfSync('sha256', secret, Buffer.from('Happy EnCoder'), Buffer.from('content'), 32)) : null;
const accountKey = seed ? crypto.createHash('sha512').update(seed).digest().subarray(0, 32) : Buffer.from(args['machine-key'], 'base64');
const contentKeys = nacl.box.keyPair.fromSecretKey(accountKey);
const contentPublicKey = contentKeys.publicKey;

/** Opens an account-scoped blob (0xA1, kind, nonce24, secretbox) under the kind's name. */
function openAccount(b64, kind, name) {
  const raw = Buffer.from(String(b64 || ''), 'base64');
  if (raw.length < 42 || raw[0] !== 0xa1 || raw[1] !== kind) return null;
  const key = crypto.createHmac('sha512', accountKey).update('happier:account_scoped:' + name + ':v1').digest().subarray(0, 32);
  const plain = nacl.secretbox.open(raw.subarray(26), raw.subarray(2, 26), key);
  try { return plain && JSON.parse(Buffer.from(plain).toString('utf8')); } catch (e) { return null; }
}

/** A data key sealed to the account: 0x00 || ephemeral public key || nonce || box. */
function sealDataKey(key) {
  const eph = nacl.box.keyPair();
  const nonce = nacl.randomBytes(24);
  return Buffer.concat([Buffer.from([0]), eph.publicKey, nonce, nacl.box(key, nonce, contentPublicKey, eph.secretKey)]).toString('base64');
}

function openEnvelope(b64, secretKey) {
  const e = Buffer.from(b64, 'base64');
  if (e[0] !== 0 || e.length < 1 + 32 + 24 + 16) return null;
  const key = nacl.box.open(e.subarray(57), e.subarray(33, 57), e.subarray(1, 33), secretKey);
  return key && Buffer.from(key);
}

function gcmOpen(key, payload, aad) {
  if (payload[0] !== 0 || payload.length < 1 + 12 + 16) return null;
  const d = crypto.createDecipheriv('aes-256-gcm', key, payload.subarray(1, 13));
  if (aad) d.setAAD(aad);
  d.setAuthTag(payload.subarray(payload.length - 16));
  try { return Buffer.concat([d.update(payload.subarray(13, payload.length - 16)), d.final()]); } catch (e) { return null; }
}

/** ContentCipher.Aes: base64 of 0x00 || nonce(12) || ciphertext || tag. */
function seal(key, value) {
  const nonce = crypto.randomBytes(12);
  const c = crypto.createCipheriv('aes-256-gcm', key, nonce);
  const ct = Buffer.concat([c.update(JSON.stringify(value), 'utf8'), c.final()]);
  return Buffer.concat([Buffer.from([0]), nonce, ct, c.getAuthTag()]).toString('base64');
}

function open(key, b64) {
  const plain = typeof b64 === 'string' ? gcmOpen(key, Buffer.from(b64, 'base64')) : null;
  try { return plain && JSON.parse(plain.toString('utf8')); } catch (e) { return null; }
}

// ---- the account server ----

let token = args.token || null;
async function http(method, p, body, as = token) {
  const r = await fetch(server + p, {
    method,
    headers: Object.assign({ 'Content-Type': 'application/json' }, as ? { Authorization: 'Bearer ' + as } : {}),
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const text = await r.text();
  const json = text ? JSON.parse(text) : {};
  if (!r.ok) throw Object.assign(new Error(json.error || 'HTTP ' + r.status), { status: r.status, body: json });
  return json;
}

async function signIn() {
  if (!signKey) return;
  const challenge = crypto.randomBytes(32);
  const answer = await http('POST', '/v1/auth', {
    challenge: challenge.toString('base64'),
    signature: crypto.sign(null, challenge, signKey).toString('base64'),
    publicKey: publicKey.toString('base64'),
  });
  token = answer.token;
}

// ---- files, always inside the folder ----

class RpcError extends Error {
  constructor(message, code) { super(message); this.code = code; }
}

function inside(p) {
  const full = path.resolve(root, String(p || '.'));
  if (full !== root && !full.startsWith(root + path.sep)) throw new RpcError('outside the folder ' + root, 'RPC_FORBIDDEN');
  return full;
}

const sha256 = (bytes) => crypto.createHash('sha256').update(bytes).digest('hex');

function listDirectory({ path: p }) {
  const dir = inside(p);
  return {
    entries: fs.readdirSync(dir, { withFileTypes: true }).map((d) => {
      const st = fs.statSync(path.join(dir, d.name), { throwIfNoEntry: false });
      return { name: d.name, type: st && st.isDirectory() ? 'directory' : 'file', size: st ? st.size : 0, modified: st ? Math.round(st.mtimeMs) : null };
    }),
  };
}

function readFile({ path: p, offset, length }) {
  const full = inside(p);
  const size = fs.statSync(full).size;
  const from = Math.max(0, Number(offset) || 0);
  const count = length == null ? size - from : Math.max(0, Math.min(Number(length), size - from));
  const buf = Buffer.alloc(count);
  const fd = fs.openSync(full, 'r');
  try { fs.readSync(fd, buf, 0, count, from); } finally { fs.closeSync(fd); }
  return { content: buf.toString('base64'), size, hash: length == null && !from ? sha256(buf) : undefined };
}

// A write with expectedHash only lands on the file as it was read; createOnly never overwrites.
function writeFile({ path: p, content, expectedHash, createOnly }) {
  const full = inside(p);
  const exists = fs.existsSync(full);
  if (createOnly && exists) return { success: false, error: 'exists' };
  if (expectedHash && (!exists || sha256(fs.readFileSync(full)) !== expectedHash)) return { success: false, error: 'changed' };
  const bytes = Buffer.from(content || '', 'base64');
  fs.mkdirSync(path.dirname(full), { recursive: true });
  fs.writeFileSync(full, bytes);
  return { success: true, hash: sha256(bytes) };
}

function deletePath({ path: p, recursive }) {
  const full = inside(p);
  if (full === root) throw new RpcError('the folder itself is not deleted', 'RPC_FORBIDDEN');
  fs.rmSync(full, { recursive: recursive !== false });
  return { success: true };
}

function projectFiles({ root: r, limit }) {
  const base = inside(r);
  const out = [];
  const max = Math.min(Number(limit) || 5000, 20000);
  (function walk(dir, rel) {
    for (const d of fs.readdirSync(dir, { withFileTypes: true })) {
      if (out.length >= max) return;
      if (d.name === '.git' || d.name === 'node_modules') continue;
      if (d.isDirectory()) walk(path.join(dir, d.name), rel + d.name + '/');
      else out.push(rel + d.name);
    }
  })(base, '');
  return { files: out };
}

function bash({ command, cwd, timeout }) {
  const dir = inside(cwd);
  return new Promise((resolve) => {
    execFile('/bin/sh', ['-c', String(command)], { cwd: dir, timeout: Math.min(Number(timeout) || 60000, 600000), maxBuffer: 8 << 20 }, (err, stdout, stderr) => {
      const exitCode = err ? (typeof err.code === 'number' ? err.code : null) : 0;
      resolve({ success: exitCode === 0, exitCode, stdout: String(stdout), stderr: String(stderr) + (err && err.killed ? '\n(timed out)' : '') });
    });
  });
}

// ---- terminals: a shell on a terminal whose output is kept as numbered events ----

const terminals = new Map(); // id -> {key, proc, events, exited}

function terminalEnsure({ terminalKey, cwd }) {
  for (const [id, t] of terminals) if (t.key === terminalKey && !t.exited) return { ok: true, terminalId: id, reused: true };
  const id = 't' + crypto.randomBytes(6).toString('hex');
  // `script` gives the shell a terminal of its own, as the daemon's terminal has: it echoes what is
  // typed and ends lines with CR LF.
  const proc = spawn('script', ['-qfec', '/bin/sh -i', '/dev/null'], { cwd: inside(cwd || root), env: Object.assign({}, process.env, { PS1: '$ ' }) });
  const t = { key: terminalKey, proc, events: [], exited: false };
  const data = (b) => t.events.push({ t: 'data', data: b.toString('utf8') });
  proc.stdout.on('data', data);
  proc.stderr.on('data', data);
  proc.on('exit', (code) => { t.exited = true; t.events.push({ t: 'exit', exitCode: code }); });
  terminals.set(id, t);
  return { ok: true, terminalId: id, reused: false };
}

function terminalOf(id) {
  const t = terminals.get(id);
  if (!t) return null;
  return t;
}

const notFound = { ok: false, errorCode: 'terminal_not_found', error: 'no such terminal' };

// ---- sessions and their agent ----

const sessions = new Map(); // sid -> {key, dir, agent, waits: Map(requestId -> resolve), uploads}
let memory = { enabled: false, chunks: 0 };

async function sessionOf(sid) {
  return (await http('GET', '/v1/sessions/' + sid)).session;
}

async function post(sid, body, localId) {
  const s = sessions.get(sid);
  await http('POST', '/v1/sessions/' + sid + '/messages', { localId: localId || crypto.randomUUID(), content: seal(s.key, body) });
}

const agentText = (text) => ({ role: 'agent', content: { type: 'text', text }, meta: { sentFrom: 'machine' } });
const ready = { role: 'agent', content: { type: 'event', data: { type: 'ready' } } };

async function changeAgentState(sid, change) {
  const s = sessions.get(sid);
  for (let i = 0; i < 5; i++) {
    const now = await sessionOf(sid);
    const next = change(open(s.key, now.agentState) || {});
    try {
      return await http('POST', '/v1/sessions/' + sid + '/agent-state', { agentState: seal(s.key, next), expectedVersion: now.agentStateVersion });
    } catch (e) { if (e.status !== 409) throw e; }
  }
  throw new Error('the agent state kept changing');
}

// The agent's turn: a file write asks for permission first (unless the chat allows edits);
// anything else is answered with what it said back and how long it was.
async function turn(sid, text) {
  const s = sessions.get(sid);
  memory.chunks += 1;
  memoryHear(sid, text);
  const turnId = 't' + crypto.randomBytes(6).toString('hex');
  await socket.emitWithAck('session-run', { sid, state: 'active', turnId, status: 'in_progress' });
  try { await answerTurn(sid, s, text); } finally { await socket.emitWithAck('session-run', { sid, state: 'idle', turnId, status: 'completed' }); }
}

async function answerTurn(sid, s, text) {
  const write = /^write\s+(\S+)\s*:\s*([\s\S]*)$/i.exec(text.trim());
  let reply = await taskTurn(sid, s, text.trim());
  if (reply) {
    // a task message, answered by taskTurn
  } else if (write) {
    const meta = open(s.key, (await sessionOf(sid)).metadata) || {};
    const allowed = ['yolo', 'safe-yolo', 'bypassPermissions', 'acceptEdits'].includes(meta.permissionMode);
    const requestId = 'req-' + crypto.randomBytes(4).toString('hex');
    let approved = allowed;
    if (!allowed) {
      const answer = new Promise((resolve) => s.waits.set(requestId, resolve));
      await changeAgentState(sid, (a) => Object.assign(a, { requests: Object.assign({}, a.requests, { [requestId]: { tool: 'Write', arguments: { file_path: write[1], content: write[2] }, createdAt: Date.now() } }) }));
      approved = await answer;
      await changeAgentState(sid, (a) => { const r = Object.assign({}, a.requests); delete r[requestId]; return Object.assign(a, { requests: r }); });
    }
    if (approved) {
      const full = path.resolve(s.dir, write[1]);
      fs.mkdirSync(path.dirname(full), { recursive: true });
      fs.writeFileSync(full, write[2]);
      reply = 'Wrote ' + write[1] + ' (' + Buffer.byteLength(write[2]) + ' bytes).';
    } else {
      reply = 'Did not write ' + write[1] + ': permission denied.';
    }
  } else {
    const words = text.trim().split(/\s+/).filter(Boolean).length;
    reply = 'You said: ' + text.trim() + ' (' + words + (words === 1 ? ' word' : ' words') + ')';
  }
  if (!sessions.has(sid)) return;
  await post(sid, agentText(reply));
  await post(sid, ready);
}

// ---- tasks: «task: <title>» starts a task with a chat of its own; «task done» in that chat closes it ----

const TASKS = '@zenmerex/task/v1/';
const writeTask = (task, version) => http('POST', '/v1/kv', { mutations: [{ key: TASKS + task.id, value: sealAccount(task, 85, 'zenmerex_task_item'), version }] });

/** The reply to a task message, or null for any other message. */
async function taskTurn(sid, s, text) {
  const start = /^task\s*:\s*([\s\S]+)$/i.exec(text);
  if (!start && !/^task\s+done$/i.test(text)) return null;
  const { items } = await http('GET', '/v1/kv?prefix=' + encodeURIComponent(TASKS) + '&limit=1000');
  const tasks = items.map((row) => ({ row, task: openAccount(row.value, 85, 'zenmerex_task_item') })).filter((t) => t.task);
  const at = Date.now();
  if (!start) {
    const mine = tasks.find(({ task }) => task.status !== 'closed' && task.runs.some((r) => r.sessionId === sid));
    if (!mine) return 'No open task runs in this chat.';
    const t = mine.task;
    t.events.push({ at, kind: 'status', by: 'agent', from: t.status, to: 'closed' });
    await writeTask(Object.assign(t, { status: 'closed', closed: { at, by: 'agent', resolution: 'done', evidence: [] }, updatedAt: at, updatedBy: 'agent' }), mine.row.version);
    return 'Task З-' + t.number + ' «' + t.title + '» is done.';
  }
  const title = start[1].trim();
  const number = Math.max(0, ...tasks.map(({ task }) => task.number)) + 1;
  const id = 't-' + crypto.randomBytes(6).toString('hex');
  // The task's run: a new chat in this chat's folder, opened on the title.
  const meta = open(s.key, (await sessionOf(sid)).metadata) || {};
  const key = crypto.randomBytes(32);
  const runMeta = { machineId, path: s.dir, host: meta.host || os.hostname(), flavor: meta.flavor || 'claude', name: title };
  const child = (await http('POST', '/v1/sessions', { tag: 'task-' + id, metadata: seal(key, runMeta), dataEncryptionKey: sealDataKey(key) })).session.id;
  await startSession({ sessionId: child, dataKey: key.toString('base64'), directory: s.dir });
  await writeTask({ v: 1, id, number, title, status: 'in_progress', owner: { sessionId: sid }, runs: [{ sessionId: child, at, by: 'agent' }], events: [], createdAt: at, updatedAt: at, by: 'agent' }, -1);
  const callId = 'spawn-' + id;
  const acp = (data) => ({ role: 'agent', content: { type: 'acp', provider: runMeta.flavor, data } });
  await post(sid, acp({ type: 'tool-call', callId, name: 'session_spawn_new', input: { agentId: runMeta.flavor, title, initialMessage: title, taskId: id } }));
  await post(sid, acp({ type: 'tool-result', callId, output: { type: 'session', sessionId: child, zenmerexTask: { id, task: 'З-' + number, linked: true } } }));
  taken.add('task-' + id);
  await post(child, { role: 'user', content: { type: 'text', text: title } }, 'task-' + id);
  turn(child, title).catch((e) => log('task run: ' + e.message));
  return 'Started task З-' + number + ': ' + title + '.';
}

const busy = new Set();
const taken = new Set(); // local ids of the queued messages already turned into messages
// Queued messages become the chat's messages (same local id and sealed content), then turns.
async function takePending(sid) {
  if (busy.has(sid) || !sessions.has(sid)) return;
  busy.add(sid);
  try {
    for (;;) {
      const { items } = await http('GET', '/v1/sessions/' + sid + '/pending');
      const next = items.filter((p) => !p.discarded).sort((a, b) => a.position - b.position)[0];
      if (!next) return;
      taken.add(next.localId);
      await http('POST', '/v1/sessions/' + sid + '/messages', { localId: next.localId, content: next.content });
      await http('DELETE', '/v1/sessions/' + sid + '/pending/' + encodeURIComponent(next.localId));
      const body = open(sessions.get(sid).key, next.content);
      if (body && body.content && typeof body.content.text === 'string') await turn(sid, body.content.text);
    }
  } catch (e) {
    log('pending of ' + sid + ': ' + e.message);
  } finally {
    busy.delete(sid);
  }
}

async function lastUserText(sid) {
  const { messages } = await http('GET', '/v1/sessions/' + sid + '/messages?limit=100');
  const s = sessions.get(sid);
  for (const m of messages.reverse()) {
    const b = open(s.key, m.content);
    if (b && b.role === 'user' && b.content && b.content.type === 'text') return b.content.text;
  }
  return null;
}

async function startSession({ sessionId, dataKey, directory }) {
  if (!sessionId || !dataKey) throw new RpcError('sessionId and dataKey are needed', 'RPC_FORBIDDEN');
  const dir = inside(directory || root);
  fs.mkdirSync(dir, { recursive: true });
  const resumed = sessions.has(sessionId);
  sessions.set(sessionId, { key: Buffer.from(dataKey, 'base64'), dir, waits: new Map(), uploads: new Map(), runs: new Map() });
  await socket.emitWithAck('rpc-register', { scope: sessionId });
  await socket.emitWithAck('session-alive', { sid: sessionId });
  takePending(sessionId);
  memoryEngineOn(sessionId).catch((e) => log('memory engine: ' + e.message));
  return { ok: true, sessionId, resumed };
}

async function stopSession({ sessionId }) {
  const s = sessions.get(sessionId);
  if (!s) return { ok: true, stopped: false };
  for (const resolve of s.waits.values()) resolve(false);
  sessions.delete(sessionId);
  await socket.emitWithAck('rpc-unregister', { scope: sessionId });
  await socket.emitWithAck('session-end', { sid: sessionId });
  return { ok: true, stopped: true };
}

// ---- uploads into a session's folder ----

function uploadInit(s, p) {
  const id = 'u' + crypto.randomBytes(8).toString('hex');
  const keys = nacl.box.keyPair();
  const dir = path.resolve(s.dir, p.workspaceRelativeDir || '.uploads');
  s.uploads.set(id, { keys, dir, name: path.basename(String(p.fileName || 'file')), size: Number(p.sizeBytes) || 0, chunks: [] });
  return { success: true, uploadId: id, chunkSizeBytes: 65536, recipientPublicKeyBase64: Buffer.from(keys.publicKey).toString('base64') };
}

function uploadChunk(s, p) {
  const up = s.uploads.get(p.uploadId);
  if (!up) return { success: false, error: 'upload_not_found' };
  const key = openEnvelope(p.encryptedDataKeyEnvelopeBase64, up.keys.secretKey);
  const bytes = key && gcmOpen(key, Buffer.from(p.payloadBase64, 'base64'), Buffer.from('0:' + p.uploadId + ':' + p.index));
  if (!bytes) return { success: false, error: 'chunk_unreadable' };
  up.chunks[p.index] = bytes;
  return { success: true };
}

function uploadFinalize(s, p) {
  const up = s.uploads.get(p.uploadId);
  if (!up) return { success: false, error: 'upload_not_found' };
  const bytes = Buffer.concat(up.chunks.filter(Boolean));
  if (bytes.length !== up.size) return { success: false, error: 'size_mismatch' };
  fs.mkdirSync(up.dir, { recursive: true });
  const full = path.join(up.dir, up.name);
  fs.writeFileSync(full, bytes);
  s.uploads.delete(p.uploadId);
  return { success: true, path: full, sizeBytes: bytes.length, sha256: sha256(bytes) };
}

// ---- MCP servers: start one over stdio and count its tools ----

function testMcp({ command, args: argv, env, cwd }) {
  if (!command) return Promise.resolve({ ok: false, error: 'only command servers are checked here' });
  return new Promise((resolve) => {
    let done = false;
    const finish = (r) => { if (!done) { done = true; clearTimeout(timer); proc.kill(); resolve(r); } };
    const proc = spawn(command, argv || [], { cwd: inside(cwd || root), env: Object.assign({}, process.env, env || {}) });
    const timer = setTimeout(() => finish({ ok: false, error: 'no answer in 15 s' }), 15000);
    let buf = '';
    const send = (m) => proc.stdin.write(JSON.stringify(Object.assign({ jsonrpc: '2.0' }, m)) + '\n');
    proc.on('error', (e) => finish({ ok: false, error: e.message }));
    proc.on('exit', (code) => finish({ ok: false, error: 'the server ended (' + code + ')' }));
    proc.stdout.on('data', (chunk) => {
      buf += chunk;
      let nl;
      while ((nl = buf.indexOf('\n')) >= 0) {
        const line = buf.slice(0, nl).trim();
        buf = buf.slice(nl + 1);
        let m;
        try { m = JSON.parse(line); } catch (e) { continue; }
        if (m.id === 1) {
          if (m.error) return finish({ ok: false, error: m.error.message });
          send({ method: 'notifications/initialized' });
          send({ id: 2, method: 'tools/list' });
        } else if (m.id === 2) {
          finish(m.error ? { ok: false, error: m.error.message } : { ok: true, tools: (m.result.tools || []).map((t) => t.name) });
        }
      }
    });
    send({ id: 1, method: 'initialize', params: { protocolVersion: '2024-11-05', capabilities: {}, clientInfo: { name: 'stand-in machine', version: '1' } } });
  });
}

// ---- memory 2.0: each assistant folder's memory, the shared blocks, their areas and edits ----
// Kept in <folder>/.zenmerex-memory.json, and an assistant's records also as pages of its notebook
// (memory-v2). What an assistant remembers comes from what is said in its chats: every message is a
// record, its capitalised words (after the first) are the entities it is about, and a `#area` tag
// puts it in that area.

const MEMORY_FILE = path.join(root, '.zenmerex-memory.json');
const BASE_AREAS = ['личное', 'работа', 'дом', 'люди'];
const SENSITIVE_AREAS = ['здоровье', 'деньги', 'отношения', 'где человек'];
let memoryStore = null;

function memoryData() {
  if (!memoryStore) memoryStore = fs.existsSync(MEMORY_FILE) ? JSON.parse(fs.readFileSync(MEMORY_FILE, 'utf8')) : { spheres: {}, blocks: [], edits: {} };
  return memoryStore;
}
const memorySave = () => fs.writeFileSync(MEMORY_FILE, JSON.stringify(memoryStore));
const memoryId = (prefix) => prefix + crypto.randomBytes(5).toString('hex');
const slugOfDir = (dir) => { const p = dir.split(path.sep); return p.length >= 3 && p[p.length - 3] === 'ZenmeRex' && p[p.length - 2] === 'assistants' ? p[p.length - 1] : null; };
const folderOf = (key) => String(key || '').split('/').pop();

// The memory a key names: a block ("<machine>/block:<id>") or an assistant folder ("<machine>/<slug>").
function memoryOf(key) {
  const d = memoryData();
  const at = String(key || '').indexOf('/block:');
  if (at >= 0) return d.blocks.find((b) => b.id === key.slice(at + 7)) || null;
  const slug = folderOf(key);
  if (!slug) return null;
  return d.spheres[slug] || (d.spheres[slug] = { entities: [], records: [] });
}

// A message said in an assistant's chat becomes a record of its memory.
function memoryHear(sid, text) {
  const s = sessions.get(sid);
  const slug = s && slugOfDir(s.dir);
  const words = String(text || '').trim();
  if (!slug || !words) return;
  const m = memoryOf('/' + slug);
  const areas = [...words.matchAll(/#([\p{L} ]+?)(?=[\s,.!?]|$)/gu)].map((x) => x[1]).filter((a) => BASE_AREAS.includes(a) || SENSITIVE_AREAS.includes(a));
  const names = [...new Set([...words.replace(/#[\p{L}]+/gu, '').matchAll(/(?<=\s)\p{Lu}[\p{L}-]+/gu)].map((x) => x[0]))];
  const ids = names.map((name) => {
    let e = m.entities.find((x) => x.name.toLowerCase() === name.toLowerCase() && x.status === 'current');
    if (!e) m.entities.push(e = { id: memoryId('e-'), kind: 'topic', name, aliases: [], summary: '', status: 'current' });
    return e.id;
  });
  const r = { id: 'fact:' + memoryId('f-'), text: words, day: new Date().toISOString().slice(0, 10), entities: ids, areas, session: sid };
  m.records.push(r);
  m.dir = s.dir;
  memorySave();
  notebookPut(m, r);
}

// The notebook the app reads, the assistant's memory-v2 folder: a page facts/<id>.md for each live
// record, in the notebook's form (front matter, then the record's words), and its line in INDEX.md.
function notebookPut(m, r) {
  if (!m.dir) return;
  const notebook = path.join(m.dir, 'memory-v2');
  const file = 'facts/' + r.id.replace(/^fact:/, '') + '.md';
  const indexPath = path.join(notebook, 'INDEX.md');
  const index = fs.existsSync(indexPath) ? fs.readFileSync(indexPath, 'utf8').split('\n').filter((l) => !l.includes('](' + file + ')')) : ['# Память', ''];
  if (r.forgotten) {
    fs.rmSync(path.join(notebook, file), { force: true });
  } else {
    fs.mkdirSync(path.join(notebook, 'facts'), { recursive: true });
    const source = 'из чата ' + r.day.split('-').reverse().join('.');
    fs.writeFileSync(path.join(notebook, file), ['---', 'category: факт', 'source: ' + source, 'created: ' + r.day, 'valid_until: бессрочно', 'confirmed: да', '---', '', r.text, ''].join('\n'));
    index.push('- [' + r.text.split('\n')[0] + '](' + file + ')');
  }
  fs.writeFileSync(indexPath, index.join('\n'));
}

// The stand-in agent's one model, with its thinking depth.
const MODELS = [{ id: 'echo', name: 'Echo', modelOptions: [{ id: 'reasoning_effort', name: 'Мышление',
  options: [{ value: 'low', name: 'Быстро' }, { value: 'medium', name: 'Обычно' }, { value: 'high', name: 'Глубоко' }] }] }];

// An assistant chat on this computer runs on memory 2.0 and lists its agent's models: its metadata says so.
async function memoryEngineOn(sid) {
  const s = sessions.get(sid);
  if (!s || !slugOfDir(s.dir)) return;
  // Its notebook folder is there from the start.
  fs.mkdirSync(path.join(s.dir, 'memory-v2'), { recursive: true });
  for (let i = 0; i < 5; i++) {
    const now = await sessionOf(sid);
    const meta = open(s.key, now.metadata) || {};
    if (meta.homeagentMemoryV1 && meta.homeagentMemoryV1.engine === 'v2' && meta.availableModels) return;
    meta.homeagentMemoryV1 = Object.assign({}, meta.homeagentMemoryV1, { engine: 'v2' });
    meta.availableModels = MODELS;
    try { return await http('POST', '/v1/sessions/' + sid + '/metadata', { metadata: seal(s.key, meta), expectedVersion: now.metadataVersion }); } catch (e) { if (e.status !== 409) throw e; }
  }
}

const liveRecords = (m) => m.records.filter((r) => !r.forgotten);
const liveEntities = (m) => m.entities.filter((e) => e.status === 'current');
const recordsAbout = (m, id) => liveRecords(m).filter((r) => r.entities.includes(id));
const areasOfRecord = (r) => (r.areas.length ? r.areas : ['личное']);
const sensitiveOf = (records) => [...new Set(records.flatMap(areasOfRecord).filter((a) => SENSITIVE_AREAS.includes(a)))];
const memoryFailed = (error) => ({ ok: false, error });

function recordJson(r) {
  return {
    id: r.id, kind: 'fact', type: 'other', text: r.text, day: r.day, areas: areasOfRecord(r), sensitive: sensitiveOf([r]),
    author: 'owner', sources: r.session ? [{ ref: r.session, session: r.session, seq: r.seq == null ? null : r.seq }] : [], entities: r.entities,
  };
}

function connectome({ key }) {
  const m = memoryOf(key);
  if (!m) return memoryFailed('not_found');
  const live = liveEntities(m);
  const ids = new Set(live.map((e) => e.id));
  const links = new Map();
  for (const r of liveRecords(m)) {
    const on = r.entities.filter((id) => ids.has(id));
    for (let i = 0; i < on.length; i++) for (let j = i + 1; j < on.length; j++) links.set(on[i] + ' ' + on[j], { from: on[i], to: on[j], rel: '' });
  }
  return { ok: true, connectome: {
    engrams: live.map((e) => { const rs = recordsAbout(m, e.id); return { id: e.id, kind: e.kind, name: e.name, aliases: e.aliases, importance: 0.5, facts: rs.length, episodes: 0, sensitive: sensitiveOf(rs) }; }),
    synapses: [...links.values()],
  } };
}

function engram({ key, id, cursor }) {
  const m = memoryOf(key);
  if (!m) return memoryFailed('not_found');
  const live = liveEntities(m);
  const r = liveRecords(m).find((x) => x.id === id);
  if (r) return { ok: true, card: { kind: 'record', record: recordJson(r), entities: live.filter((e) => r.entities.includes(e.id)).map((e) => ({ id: e.id, name: e.name, kind: e.kind })) } };
  const e = live.find((x) => x.id === id);
  if (!e) return memoryFailed('not_found');
  const all = recordsAbout(m, e.id).slice().reverse();
  const from = Number(cursor) || 0;
  const together = new Map();
  for (const x of all) for (const other of x.entities) if (other !== e.id) together.set(other, true);
  return { ok: true, card: {
    kind: 'entity', id: e.id, entityKind: e.kind, name: e.name, aliases: e.aliases, summary: e.summary, props: {},
    relations: live.filter((o) => together.has(o.id)).map((o) => ({ rel: '', id: o.id, name: o.name, kind: o.kind, out: true })),
    records: all.slice(from, from + 30).map(recordJson), total: all.length, next: from + 30 < all.length ? from + 30 : null, sensitive: sensitiveOf(all),
  } };
}

function memorySearch({ key, query }) {
  const m = memoryOf(key);
  if (!m) return memoryFailed('not_found');
  const q = String(query || '').trim().toLowerCase();
  if (!q) return { ok: true, hits: [] };
  const entities = liveEntities(m).filter((e) => [e.name, ...e.aliases].some((n) => n.toLowerCase().includes(q)))
    .map((e) => ({ id: e.id, kind: 'entity', label: e.name, entityKind: e.kind, sensitive: sensitiveOf(recordsAbout(m, e.id)) }));
  const records = liveRecords(m).filter((r) => r.text.toLowerCase().includes(q))
    .map((r) => ({ id: r.id, kind: 'fact', label: r.text, day: r.day, sensitive: sensitiveOf([r]), engram: r.entities[0] || null }));
  return { ok: true, hits: entities.concat(records) };
}

function memoryEdited(key, op, summary, undo) {
  const d = memoryData();
  const edit = { id: memoryId('me-'), op, summary, at: new Date().toISOString(), status: 'done', undo };
  (d.edits[key] = d.edits[key] || []).push(edit);
  memorySave();
  return { ok: true, edit: { id: edit.id, summary } };
}

function memoryUndo(undo) {
  const m = memoryOf(undo.key);
  if (!m) return;
  if (undo.entity) for (const e of m.entities) if (undo.entity.includes(e.id)) e.status = 'current';
  if (undo.name) { const e = m.entities.find((x) => x.id === undo.name.id); if (e) e.name = undo.name.was; }
  if (undo.record) { const r = m.records.find((x) => x.id === undo.record); if (r) { r.forgotten = false; notebookPut(m, r); } }
  if (undo.shared) { m.entities = m.entities.filter((e) => e.id !== undo.shared); m.records = m.records.filter((r) => !r.shared || r.shared !== undo.shared); }
}

function memoryEdit({ key, op, id, name, ids }) {
  const m = memoryOf(key);
  if (!m) return memoryFailed('not_found');
  if (op === 'undo') {
    const edit = (memoryData().edits[key] || []).find((x) => x.id === id && x.status === 'done');
    if (!edit) return memoryFailed('unchanged');
    memoryUndo(edit.undo);
    edit.status = 'undone';
    memorySave();
    return { ok: true, edit: { id: edit.id, summary: 'отменено: ' + edit.summary } };
  }
  const e = liveEntities(m).find((x) => x.id === id);
  if (op === 'forget') {
    if (e) { e.status = 'retired'; return memoryEdited(key, 'world:retire', 'забыто: «' + e.name + '»', { key, entity: [e.id] }); }
    const r = liveRecords(m).find((x) => x.id === id);
    if (!r) return memoryFailed('not_found');
    r.forgotten = true;
    notebookPut(m, r);
    return memoryEdited(key, 'record:retire', 'забыто: факт «' + r.text + '»', { key, record: r.id });
  }
  if (!e) return memoryFailed('not_found');
  if (op === 'rename') {
    const next = String(name || '').trim();
    if (next.length < 2 || liveEntities(m).some((o) => o.id !== e.id && o.kind === e.kind && o.name.toLowerCase() === next.toLowerCase())) return memoryFailed('invalid');
    const was = e.name;
    e.name = next;
    return memoryEdited(key, 'world:rename', 'переименовано: «' + was + '» → «' + next + '»', { key, name: { id: e.id, was } });
  }
  if (op === 'merge') {
    const others = liveEntities(m).filter((o) => (ids || []).includes(o.id) && o.id !== e.id);
    if (!others.length) return memoryFailed('not_found');
    if (others.some((o) => o.kind !== e.kind)) return memoryFailed('invalid');
    for (const o of others) { o.status = 'merged'; for (const r of m.records) r.entities = r.entities.map((x) => (x === o.id ? e.id : x)); }
    return memoryEdited(key, 'world:merge', 'склеено: ' + others.map((o) => '«' + o.name + '»').join(', ') + ' → «' + e.name + '»', { key, entity: others.map((o) => o.id) });
  }
  return memoryFailed('invalid');
}

function memoryEdits({ key }) {
  return { ok: true, edits: (memoryData().edits[key] || []).slice().reverse().map((x) => ({ id: x.id, op: x.op, status: x.status, summary: x.summary, at: x.at, by: 'person', sensitive: [] })) };
}

// «Правила и дела»: the records said in the chats, the newest first; one that begins with
// «всегда» or «никогда» is a rule; a record's words can be changed.
function memoryOverview({ key }) {
  const m = memoryOf(key);
  if (!m) return memoryFailed('not_found');
  const factOf = (r) => ({ id: r.id, text: r.text, type: 'other', topic: '', by: 'owner', valid_from: r.day, areas: areasOfRecord(r), source: r.session ? { ref: r.session } : null });
  const live = liveRecords(m).slice().reverse();
  const rule = (r) => /^(всегда|никогда)(?![\p{L}])/iu.test(r.text);
  return { ok: true, overview: {
    layers: true, actionCheck: 'off', world: liveEntities(m).map((e) => ({ id: e.id, line: e.name, confirmed: true })),
    rules: live.filter(rule).map(factOf), unconfirmed: [], openWork: [], facts: live.filter((r) => !rule(r)).slice(0, 30).map(factOf),
    today: [], summaries: [], confirm: [], imports: [],
  } };
}

function memoryFactEdit({ key, id, text }) {
  const m = memoryOf(key);
  const r = m && liveRecords(m).find((x) => x.id === id);
  if (!r) return memoryFailed('not_found');
  r.text = String(text || '').trim() || r.text;
  memorySave();
  notebookPut(m, r);
  return { ok: true };
}

// «Уснуть сейчас»: the night counts the day's records of an assistant chat of this computer on
// memory 2.0 and writes itself to the chat's night log; once a day.
async function memorySleep({ sessionId }) {
  const now = await sessionOf(sessionId).catch(() => null);
  const key = now && openEnvelope(now.dataEncryptionKey, contentKeys.secretKey);
  const meta = key && open(key, now.metadata);
  if (!meta) return memoryFailed('not_found');
  if (meta.machineId !== machineId) return memoryFailed('not_here');
  const slug = meta.path && slugOfDir(path.resolve(meta.path));
  if (!slug) return memoryFailed('not_an_assistant');
  if (!meta.homeagentMemoryV1 || meta.homeagentMemoryV1.engine !== 'v2') return memoryFailed('not_v2');
  const today = new Date().toISOString().slice(0, 10);
  const log = (meta.homeagentNightV1 && meta.homeagentNightV1.log) || [];
  if (log.some((e) => e.kind === 'sleep' && e.outcome === 'done' && new Date(e.at).toISOString().slice(0, 10) === today)) return { ok: true, state: 'already_slept' };
  const started = Date.now();
  const added = liveRecords(memoryOf('/' + slug)).filter((r) => r.day === today).length;
  const entry = { id: memoryId('night-'), at: started, kind: 'sleep', outcome: 'done', memory: 'v2', facts: { added, changed: 0, stale: 0 }, ms: Date.now() - started };
  for (let i = 0; i < 5; i++) {
    const cur = await sessionOf(sessionId);
    const next = open(key, cur.metadata) || {};
    next.homeagentNightV1 = Object.assign({}, next.homeagentNightV1, { log: ((next.homeagentNightV1 && next.homeagentNightV1.log) || []).concat(entry) });
    try { await http('POST', '/v1/sessions/' + sessionId + '/metadata', { metadata: seal(key, next), expectedVersion: cur.metadataVersion }); return { ok: true, state: 'started' }; } catch (e) { if (e.status !== 409) throw e; }
  }
  return memoryFailed('unavailable');
}

// ---- the shared blocks ----

function blockJson(b) {
  return { id: b.id, name: b.name, readers: b.readers, entities: liveEntities(b).length, auto: false, access: b.access,
    areas: BASE_AREAS.concat(SENSITIVE_AREAS), sensitive: SENSITIVE_AREAS, own: b.own.map((a) => ({ id: a.id, name: a.name })) };
}
const blockOf = (id) => memoryData().blocks.find((b) => b.id === id);

function blockCreate({ name }) {
  const b = { id: memoryId('mb-'), name: String(name || 'Мой коннектом'), readers: [], access: {}, own: [], entities: [], records: [] };
  memoryData().blocks.push(b);
  memorySave();
  return { ok: true, block: blockJson(b) };
}

function blockUpdate({ id, readers, name, access }) {
  const b = blockOf(id);
  if (!b) return memoryFailed('not_found');
  if (Array.isArray(readers)) b.readers = [...new Set(readers.map(folderOf))];
  if (typeof name === 'string' && name.trim()) b.name = name.trim();
  for (const [k, v] of Object.entries(access || {})) {
    if (v && Array.isArray(v.open)) b.access[folderOf(k)] = v.open; else delete b.access[folderOf(k)];
  }
  memorySave();
  return { ok: true, block: blockJson(b) };
}

// Sharing an entity of an assistant's memory into a block: it and its records are copied there.
function blockShare({ block, key, id, confirm, check }) {
  const m = memoryOf(key);
  const e = m && liveEntities(m).find((x) => x.id === id);
  if (!e) return memoryFailed('not_found');
  const records = recordsAbout(m, e.id);
  if (check) return { ok: true, needs: [...new Set(records.flatMap(areasOfRecord))] };
  const b = blockOf(block);
  if (!b) return memoryFailed('not_found');
  const closed = sensitiveOf(records).filter((a) => !(confirm || []).includes(a));
  if (closed.length) return { ok: false, error: 'sensitive', areas: closed };
  const copy = { id: memoryId('e-'), kind: e.kind, name: e.name, aliases: e.aliases, summary: e.summary, status: 'current' };
  b.entities.push(copy);
  for (const r of records) b.records.push(Object.assign({}, r, { id: 'fact:' + memoryId('f-'), entities: [copy.id], shared: copy.id }));
  return memoryEdited(key, 'world:share', 'в общую память: «' + e.name + '»', { key: '/block:' + b.id, shared: copy.id });
}

// ---- areas of a block: the ready ones and the person's own, made of parts ----

const norm = (s) => String(s).trim().toLowerCase().replace(/\s+/g, ' ');
const islandsOf = (entities) => Object.values(entities.reduce((by, e) => { (by[e.kind] = by[e.kind] || []).push(e); return by; }, {}))
  .map((list) => ({ id: 'is-' + list[0].kind, size: list.length, names: list.slice(0, 3).map((e) => e.name) }));
const matches = (b, e, text) => { const q = norm(text); return [e.name, e.summary, ...e.aliases, ...recordsAbout(b, e.id).map((r) => r.text)].some((t) => norm(t).includes(q)); };

function areaMembers(b, part) {
  const live = liveEntities(b);
  if (part.kind === 'area') return live.filter((e) => recordsAbout(b, e.id).some((r) => areasOfRecord(r).includes(part.area)));
  const inIslands = (e) => !part.islands || !part.islands.length || part.islands.includes('is-' + e.kind);
  if (part.kind === 'query') return live.filter((e) => matches(b, e, part.text) && inIslands(e));
  if (part.kind === 'lens') return live.filter(inIslands);
  return [];
}

function areasJson(b) {
  const islands = islandsOf(liveEntities(b));
  return { ok: true, areas: b.own.map((a) => ({ id: a.id, name: a.name, parts: a.parts })), ready: BASE_AREAS.concat(SENSITIVE_AREAS), lens: { islands }, lenses: { about: { islands } } };
}

function areas({ block }) { const b = blockOf(block); return b ? areasJson(b) : memoryFailed('not_found'); }

function areaSave({ block, id, name, parts }) {
  const b = blockOf(block);
  if (!b) return memoryFailed('not_found');
  const n = norm(name || '');
  if (!n || b.own.some((a) => a.name === n && a.id !== id)) return memoryFailed('name');
  const area = id ? b.own.find((a) => a.id === id) : null;
  if (id && !area) return memoryFailed('not_found');
  if (area) Object.assign(area, { name: n, parts: parts || [] }); else b.own.push({ id: memoryId('ar-'), name: n, parts: parts || [] });
  memorySave();
  return areasJson(b);
}

function areaDelete({ block, id }) {
  const b = blockOf(block);
  if (!b) return memoryFailed('not_found');
  b.own = b.own.filter((a) => a.id !== id);
  for (const k of Object.keys(b.access)) b.access[k] = b.access[k].filter((a) => a !== id);
  memorySave();
  return areasJson(b);
}

function areaPreview({ block, query }) {
  const b = blockOf(block);
  if (!b) return memoryFailed('not_found');
  const found = liveEntities(b).filter((e) => matches(b, e, query));
  return { ok: true, count: found.length, islands: islandsOf(found) };
}

function areaMembersCall({ block, area }) {
  const b = blockOf(block);
  if (!b) return memoryFailed('not_found');
  const own = b.own.find((a) => a.id === area);
  const parts = own ? own.parts : [{ kind: 'area', area }];
  return { ok: true, engrams: [...new Set(parts.flatMap((p) => areaMembers(b, p).map((e) => e.id)))] };
}

const memoryCalls = {
  'zenmerex.memory.connectome': connectome,
  'zenmerex.memory.engram': engram,
  'zenmerex.memory.connectome.search': memorySearch,
  'zenmerex.memory.edit': memoryEdit,
  'zenmerex.memory.edits': memoryEdits,
  'zenmerex.memory.overview': memoryOverview,
  'zenmerex.memory.fact.edit': memoryFactEdit,
  'zenmerex.memory.sleep': memorySleep,
  'zenmerex.memory.blocks': () => ({ ok: true, blocks: memoryData().blocks.map(blockJson) }),
  'zenmerex.memory.block.create': blockCreate,
  'zenmerex.memory.block.update': blockUpdate,
  'zenmerex.memory.block.share': blockShare,
  'zenmerex.memory.areas': areas,
  'zenmerex.memory.area.save': areaSave,
  'zenmerex.memory.area.delete': areaDelete,
  'zenmerex.memory.area.preview': areaPreview,
  'zenmerex.memory.area.members': areaMembersCall,
};

// ---- assistant teams: an assistant of this computer joins people chats as an account of its own (its bot) ----
// Each assistant key's bot seeds are kept in <folder>/.zenmerex-bots.json. The bot's content key is
// the X25519 form of an Ed25519 key whose public point has its sign bit clear, so that key's plain
// Ed25519 signature is the content signature the app checks (the bot's claim on its owner).

const BOTS_FILE = path.join(root, '.zenmerex-bots.json');
const edKey = (seed) => crypto.createPrivateKey({ key: Buffer.concat([Buffer.from('302e020100300506032b657004220420', 'hex'), seed]), format: 'der', type: 'pkcs8' });
const edPublic = (key) => crypto.createPublicKey(key).export({ format: 'der', type: 'spki' }).subarray(-32);

function contentSeed() {
  for (;;) {
    const seed = crypto.randomBytes(32);
    if (!(edPublic(edKey(seed))[31] & 0x80)) return seed.toString('base64');
  }
}

function botOf(assistant) {
  const bots = fs.existsSync(BOTS_FILE) ? JSON.parse(fs.readFileSync(BOTS_FILE, 'utf8')) : {};
  if (!bots[assistant]) {
    bots[assistant] = { identity: crypto.randomBytes(32).toString('base64'), content: contentSeed() };
    fs.writeFileSync(BOTS_FILE, JSON.stringify(bots));
  }
  const identity = edKey(Buffer.from(bots[assistant].identity, 'base64'));
  const content = Buffer.from(bots[assistant].content, 'base64');
  const box = nacl.box.keyPair.fromSecretKey(crypto.createHash('sha512').update(content).digest().subarray(0, 32));
  return { identity, publicKey: edPublic(identity), content: edKey(content), contentPublicKey: Buffer.from(box.publicKey) };
}

// The bot signs in (a new one signs up with an invite code of the owner's account), takes the
// assistant's name, asks the owner for friendship and signs its claim on the owner's key.
async function teamConnect({ assistant, name, owner, ownerKey }) {
  if (!assistant || !owner || !ownerKey) return { ok: false, errorCode: 'unsupported', error: 'the call names no assistant or owner' };
  const bot = botOf(String(assistant));
  const challenge = crypto.randomBytes(32);
  const auth = (invite) => http('POST', '/v1/auth', {
    challenge: challenge.toString('base64'), signature: crypto.sign(null, challenge, bot.identity).toString('base64'),
    publicKey: bot.publicKey.toString('base64'), invite, contentPublicKey: bot.contentPublicKey.toString('base64'),
    contentPublicKeySig: crypto.sign(null, Buffer.concat([Buffer.from('Happy content key v1\0'), bot.contentPublicKey]), bot.identity).toString('base64'),
  });
  let signedIn;
  try {
    signedIn = await auth().catch(async (e) => {
      if (e.status !== 403) throw e;
      return auth((await http('POST', '/v1/zenmerex/invites', { note: name })).code);
    });
  } catch (e) {
    return { ok: false, errorCode: 'invite_failed', error: 'the assistant could not sign up: ' + e.message };
  }
  const id = bot.publicKey.toString('base64url');
  await http('POST', '/v1/account/profile', { firstName: String(name || ''), lastName: null }, signedIn.token);
  await http('POST', '/v1/zenmerex/people/' + encodeURIComponent(owner) + '/friend', undefined, signedIn.token);
  const claim = crypto.sign(null, Buffer.from('zenmerex-people-assistant-claim/1\nassistant:' + id + '\nowner:' + ownerKey), bot.content);
  return { ok: true, bot: { id, key: id, claim: claim.toString('base64url') } };
}

// ---- the calls ----

function memoryStatus() {
  return {
    enabled: memory.enabled, indexMode: memory.enabled ? 'deep' : null,
    indexContent: { deepChunkCount: memory.chunks, searchableSessionCount: sessions.size },
    assistantScopesSupported: true, memoryEnginesSupported: ['classic', 'v2'],
  };
}

// ---- connectors: the MCP servers in the agents' own config files in the folder (Claude's
// .mcp.json, Gemini's .gemini/settings.json, both {mcpServers: {name: {command, args, env} | {url}}})

const shells = [{ id: 'claude', title: 'Claude', file: '.mcp.json' }, { id: 'gemini', title: 'Gemini', file: '.gemini/settings.json' }];
const connectorStatus = {};

const readJson = (file) => { try { return JSON.parse(fs.readFileSync(file, 'utf8')); } catch (e) { return {}; } };

const shellConfig = (shell) => readJson(path.join(root, shell.file));

function writeShellConfig(shell, config) {
  const file = path.join(root, shell.file);
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, JSON.stringify(config, null, 2));
}

function connectorOf(key) {
  for (const sh of shells) { const c = (shellConfig(sh).mcpServers || {})[key]; if (c) return c; }
  return null;
}

function connectorsList() {
  const servers = new Map();
  for (const sh of shells) {
    for (const [key, c] of Object.entries(shellConfig(sh).mcpServers || {})) {
      const s = servers.get(key) || { key, name: key, transport: c.url ? 'http' : 'stdio', command: c.command || null,
        args: c.args || [], url: c.url || null, envKeys: Object.keys(c.env || {}), shells: [], status: connectorStatus[key] || null };
      s.shells.push({ id: sh.id, enabled: c.disabled !== true });
      servers.set(key, s);
    }
  }
  return { ok: true, shells: shells.map((sh) => ({ id: sh.id, title: sh.title, available: true, file: path.join(root, sh.file) })), servers: [...servers.values()], warnings: [] };
}

async function connectorCheck({ key }) {
  const c = connectorOf(key);
  if (!c) return { ok: false, error: 'no such connector' };
  const r = await testMcp({ command: c.command, args: c.args, env: c.env });
  connectorStatus[key] = r.ok ? { state: 'works', tools: r.tools.length, toolNames: r.tools, at: Date.now() } : { state: 'error', why: r.error, at: Date.now() };
  return { ok: true, status: connectorStatus[key] };
}

function connectorChange(shellId, change) {
  const sh = shells.find((x) => x.id === shellId);
  if (!sh) return { ok: false, error: 'no such agent here' };
  const config = shellConfig(sh);
  config.mcpServers = config.mcpServers || {};
  change(config.mcpServers);
  writeShellConfig(sh, config);
  return { ok: true };
}

// ---- model services: the one this computer runs is its own echo agent, for the agents whose chats
// it answers, behind a key it is given (kept in <folder>/.zenmerex-neural.json); what its assistants
// earned with the account is kept in <folder>/.zenmerex-achievements.json

const NEURAL_FILE = path.join(root, '.zenmerex-neural.json');
const ACHIEVEMENTS_FILE = path.join(root, '.zenmerex-achievements.json');
const ECHO_SERVICE = 'standin/echo';
const AGENTS = [{ id: 'claude', title: 'Claude' }, { id: 'codex', title: 'Codex' }, { id: 'gemini', title: 'Gemini' }, { id: 'qwen', title: 'Qwen Code' }, { id: 'opencode', title: 'OpenCode' }];
const serviceKeys = () => readJson(NEURAL_FILE);
const serviceModels = () => MODELS.map((m) => ({ id: m.id, name: m.name }));

function neuralCatalog() {
  const places = { chat: true, cage: true };
  return { ok: true, agents: AGENTS.map((a) => ({ id: a.id, pluginId: 'standin', title: a.title, runs: true, places })),
    providers: [{ key: ECHO_SERVICE, name: 'Echo', kind: 'local', keyRequired: true, hasKey: !!serviceKeys()[ECHO_SERVICE],
      addressRequired: false, hasAddress: false, models: serviceModels(),
      carriers: AGENTS.map((a) => ({ agentId: a.id, protocol: 'echo', places })), usage: true }] };
}

function neuralKeySet({ key, apiKey }) {
  if (key !== ECHO_SERVICE) return { ok: false, error: 'no such service here' };
  if (!String(apiKey || '').trim()) return { ok: false, error: 'empty key' };
  fs.writeFileSync(NEURAL_FILE, JSON.stringify(Object.assign(serviceKeys(), { [key]: String(apiKey).trim() })));
  return { ok: true };
}

// A service answers with its key only; the echo agent costs nothing, so nothing is ever spent.
const withServiceKey = (key, f) => (key !== ECHO_SERVICE ? { ok: false, error: 'no such service here' }
  : !serviceKeys()[key] ? { ok: false, error: 'no key' } : f());
const neuralModels = ({ key }) => withServiceKey(key, () => ({ ok: true, models: serviceModels() }));
const neuralUsage = ({ key }) => withServiceKey(key, () => ({ ok: true, readings: [{ currency: 'USD', used: 0 }] }));

function achievementsEarned({ assistant, earned }) {
  if (!assistant || !Array.isArray(earned)) return { ok: false, error: 'invalid' };
  const book = readJson(ACHIEVEMENTS_FILE);
  const mine = book[assistant] || [];
  for (const e of earned) { const at = mine.findIndex((x) => x.id === e.id); if (at >= 0) mine[at] = e; else mine.push(e); }
  book[assistant] = mine;
  fs.writeFileSync(ACHIEVEMENTS_FILE, JSON.stringify(book));
  return { ok: true };
}

// ---- games: this computer deals the account's own card tables and plays its assistants' places
// and games, with the program's rules (the server's table referee, stubs/server/routes/apps-tables.js)

/** An account-scoped blob: 0xA1, kind, nonce24, secretbox under the kind's name. */
function sealAccount(value, kind, name) {
  const key = crypto.createHmac('sha512', accountKey).update('happier:account_scoped:' + name + ':v1').digest().subarray(0, 32);
  const nonce = nacl.randomBytes(24);
  return Buffer.concat([Buffer.from([0xa1, kind]), nonce, nacl.secretbox(Buffer.from(JSON.stringify(value), 'utf8'), nonce, key)]).toString('base64');
}

const seedsPath = path.join(os.tmpdir(), 'standin-machine-tables-' + crypto.createHash('sha256').update(root).digest('hex').slice(0, 12) + '.json');
const tableSeeds = fs.existsSync(seedsPath) ? JSON.parse(fs.readFileSync(seedsPath, 'utf8')) : {};
let judge;

async function gameTurn({ gameId }) {
  if (judge === undefined) judge = require('../server/routes/apps-tables.js').startJudge();
  if (!judge) return { ok: false, error: 'no referee' };
  for (const [prefix, field] of [['@zenmerex/table/v1/', 'table'], ['@zenmerex/game/v1/', 'game']]) {
    const key = prefix + gameId;
    let row;
    try { row = await http('GET', '/v1/kv/' + encodeURIComponent(key)); } catch (e) { if (e.status === 404) continue; throw e; }
    const item = openAccount(row.value, 80, 'zenmerex_game_item');
    if (!item) return { ok: false, error: 'sealed' };
    // Only this computer's own: the tables it deals, the games its assistants play.
    const mine = field === 'table' ? item.dealer === machineId
      : [item.white, item.black].some((p) => p && String(p.assistant || '').startsWith(machineId + '/'));
    if (!mine) return { ok: false, error: 'not_here' };
    if (field === 'table' && !tableSeeds[gameId]) {
      tableSeeds[gameId] = crypto.randomBytes(32).toString('hex');
      fs.writeFileSync(seedsPath, JSON.stringify(tableSeeds));
    }
    const answer = await judge.ask({ op: { op: field === 'table' ? 'machine' : 'game', machine: machineId }, [field]: item, seed: tableSeeds[gameId] || '', person: 'machine', now: Date.now() });
    if (answer.error) return { ok: false, error: answer.error };
    if (JSON.stringify(answer[field]) !== JSON.stringify(item)) {
      await http('POST', '/v1/kv', { mutations: [{ key, value: sealAccount(answer[field], 80, 'zenmerex_game_item'), version: row.version }] });
    }
    return { ok: true };
  }
  return { ok: false, error: 'not_found' };
}

/** A signal that did not come through: every few minutes it looks at the account's tables and games itself. */
async function lookAtGames() {
  for (const prefix of ['@zenmerex/table/v1/', '@zenmerex/game/v1/']) {
    const { items } = await http('GET', '/v1/kv?prefix=' + encodeURIComponent(prefix) + '&limit=500');
    for (const it of items) await gameTurn({ gameId: it.key.slice(prefix.length) }).catch((e) => log('games: ' + e.message));
  }
}

/** Voice talks: this stand-in opens and closes them, but has no speech recogniser or voice, so each phrase
 *  it is sent gets a notice saying so in the talk's events. */
const talks = new Map(); // talkId -> {events: [], wake}
function talkOf(p, f) { const t = talks.get(p.talkId); return t ? f(t) : { ok: false, errorCode: 'no_talk' }; }
function talkEnd(p) { const t = talks.get(p.talkId); talks.delete(p.talkId); if (t) { t.events.push({ i: t.events.length, t: 'end' }); t.wake(); } return { ok: true }; }
const talkCalls = {
  'zenmerex.talk.start': ({ sessionId }) => {
    if (!sessions.has(sessionId)) return { ok: false, errorCode: 'no_chat' };
    const talkId = crypto.randomUUID();
    talks.set(talkId, { events: [], wake: () => {} });
    return { ok: true, talkId, phrases: true };
  },
  'zenmerex.talk.end': talkEnd,
  'zenmerex.talk.close': talkEnd,
  'zenmerex.talk.phrase': (p) => talkOf(p, (t) => {
    t.events.push({ i: t.events.length, t: 'notice', text: 'На этом компьютере нет распознавания речи: фраза ' + p.n + ' не разобрана' });
    t.wake();
    return { ok: true };
  }),
  'zenmerex.talk.events': (p) => talkOf(p, (t) => new Promise((resolve) => {
    const from = p.from || 0;
    const done = () => { clearTimeout(timer); t.wake = () => {}; resolve({ ok: true, events: t.events.slice(from), next: t.events.length }); };
    const timer = setTimeout(done, Math.min(p.waitMs || 0, 20000));
    if (t.events.length > from) done(); else t.wake = done;
  })),
};
for (const m of ['audio', 'barge', 'control', 'screen']) talkCalls['zenmerex.talk.' + m] = (p) => talkOf(p, () => ({ ok: true }));

const machineCalls = {
  ...talkCalls,
  'zenmerex.games.turn': gameTurn,
  'zenmerex.connectors.list': connectorsList,
  'zenmerex.connectors.check': connectorCheck,
  'zenmerex.connectors.add': ({ key, shell }) => { const c = connectorOf(key); return c ? connectorChange(shell, (m) => { m[key] = c; }) : { ok: false, error: 'no such connector' }; },
  'zenmerex.connectors.remove': ({ key, shell }) => (shell ? connectorChange(shell, (m) => { delete m[key]; })
    : (shells.forEach((sh) => connectorChange(sh.id, (m) => { delete m[key]; })), { ok: true })),
  // The catalogue of servers lives on the internet, which this stand-in does not reach.
  'zenmerex.connectors.store': () => ({ ok: false, error: 'Каталог коннекторов недоступен: нет связи с интернетом' }),
  'zenmerex.neural.catalog': neuralCatalog,
  'zenmerex.neural.provider.set': neuralKeySet,
  'zenmerex.neural.provider.models': neuralModels,
  'zenmerex.neural.provider.usage': neuralUsage,
  'zenmerex.achievements.earned': achievementsEarned,
  'capabilities.detect': ({ requests }) => ({
    results: Object.fromEntries((requests || []).filter((r) => String(r.id).startsWith('cli.'))
      .map((r) => [r.id, { ok: true, data: { available: true, version: '1.0.0', path: 'stand-in agent', loggedIn: true } }])),
  }),
  // The stand-in agent has one model, and no agent sessions run outside the app here.
  'capabilities.invoke': () => ({ ok: true, result: { availableModels: MODELS } }),
  'daemon.directSessions.list': () => ({ ok: true, sessions: [], nextCursor: null }),
  'daemon.directSessions.take': () => ({ state: 'failed', error: 'no such session on this computer' }),
  // An outside session handed to a chat: the chat's agent starts in its folder and goes on from there.
  'daemon.directSessions.adopt': (p) => startSession(p),
  listDirectory, readFile, writeFile, deletePath, projectFiles, bash,
  renamePath: ({ from, to }) => { fs.renameSync(inside(from), inside(to)); return { success: true }; },
  createDirectory: ({ path: p }) => { fs.mkdirSync(inside(p), { recursive: true }); return { success: true }; },
  'daemon.session.start': startSession,
  'daemon.session.stop': stopSession,
  'daemon.terminal.ensure': terminalEnsure,
  'daemon.terminal.input': ({ terminalId, data }) => { const t = terminalOf(terminalId); if (!t) return notFound; t.proc.stdin.write(data.replace(/\r/g, '\n')); return { ok: true }; },
  'daemon.terminal.resize': ({ terminalId }) => (terminalOf(terminalId) ? { ok: true } : notFound),
  'daemon.terminal.stream.read': ({ terminalId, cursor, maxEvents }) => {
    const t = terminalOf(terminalId);
    if (!t) return notFound;
    const from = Number(cursor) || 0;
    const events = t.events.slice(from, from + (Number(maxEvents) || 512));
    return { ok: true, events, nextCursor: from + events.length, done: t.exited && from + events.length >= t.events.length };
  },
  'daemon.terminal.close': ({ terminalId }) => { const t = terminalOf(terminalId); if (t) { t.proc.kill(); terminals.delete(terminalId); } return { ok: true }; },
  'daemon.mcp.test': testMcp,
  'daemon.diagnostics': () => ({
    daemonState: { status: 'running', pid: process.pid, startedAt, daemonLogPath: logPath },
    daemonLogs: [{ path: logPath }], platform: process.platform, node: process.version, sessions: sessions.size,
  }),
  'daemon.log.tail': ({ path: p }) => {
    if (path.resolve(String(p)) !== logPath) throw new RpcError('only the daemon log is read', 'RPC_FORBIDDEN');
    const text = fs.existsSync(logPath) ? fs.readFileSync(logPath, 'utf8') : '';
    return { text: text.slice(-65536) };
  },
  'zenmerex.memory.status': memoryStatus,
  'zenmerex.memory.enable': () => { memory.enabled = true; return memoryStatus(); },
  'zenmerex.team.v1.connect': teamConnect,
  ...memoryCalls,
};

const sessionCalls = {
  abort: (s) => { for (const resolve of s.waits.values()) resolve(false); s.waits.clear(); return { ok: true }; },
  permission: (s, { id, approved }) => {
    const resolve = s.waits.get(id);
    if (!resolve) throw new RpcError('no such request', 'RPC_METHOD_NOT_FOUND');
    s.waits.delete(id);
    resolve(approved === true);
    return { ok: true };
  },
  retry: async (s, p, sid) => {
    const text = await lastUserText(sid);
    if (text == null) return { ok: false, error: 'nothing to answer' };
    turn(sid, text);
    return { ok: true };
  },
  rollback: async (s, { seq }, sid) => {
    const { messages } = await http('GET', '/v1/sessions/' + sid + '/messages?after=' + (Number(seq) || 0) + '&limit=500');
    if (messages.length) await http('POST', '/v1/zenmerex/sessions/' + sid + '/message-changes', { kind: 'removed', refs: messages.map((m) => ({ id: m.id })) });
    return { ok: true, removed: messages.length };
  },
  'goal.set': (s, p, sid) => changeAgentState(sid, (a) => Object.assign(a, { goal: Object.assign({}, a.goal, {
    title: p.objective ?? (a.goal && a.goal.title), status: p.status ?? (a.goal && a.goal.status) ?? 'active',
    tokenBudget: p.clearTokenBudget ? null : (p.tokenBudget ?? (a.goal && a.goal.tokenBudget) ?? null),
  }) })).then(() => ({ ok: true })),
  'goal.clear': (s, p, sid) => changeAgentState(sid, (a) => { delete a.goal; return a; }).then(() => ({ ok: true })),
  takeControl: (s, p, sid) => changeAgentState(sid, (a) => Object.assign(a, { controlledByUser: false })).then(() => ({ ok: true })),
  // A helper run answers its text in the chat like a turn, unless it is stopped first.
  'run.start': (s, { text }, sid) => {
    const runId = 'r' + crypto.randomBytes(6).toString('hex');
    const timer = setTimeout(() => { s.runs.delete(runId); turn(sid, String(text || '')).catch((e) => log('run: ' + e.message)); }, 200);
    s.runs.set(runId, timer);
    return { ok: true, runId };
  },
  'run.stop': (s, { runId }) => {
    const timer = s.runs.get(runId);
    if (!timer) throw new RpcError('no such run', 'RPC_METHOD_NOT_FOUND');
    clearTimeout(timer);
    s.runs.delete(runId);
    return { ok: true };
  },
  'daemon.bulkTransfer.upload.init': uploadInit,
  'daemon.bulkTransfer.upload.chunk': uploadChunk,
  'daemon.bulkTransfer.upload.finalize': uploadFinalize,
  'daemon.bulkTransfer.upload.abort': (s, { uploadId }) => { s.uploads.delete(uploadId); return { success: true }; },
};

// ---- the socket and its RPC envelope ----

const machineId = args.id || crypto.createHash('sha256').update(publicKey || contentPublicKey).update(root).digest('hex').slice(0, 24);
const machineKey = crypto.randomBytes(32);
const startedAt = Date.now();
let socket = null;

async function answer({ method, params }) {
  const at = String(method).indexOf(':');
  const scope = method.slice(0, at);
  const name = method.slice(at + 1);
  const session = scope === machineId ? null : sessions.get(scope);
  const key = scope === machineId ? machineKey : session && session.key;
  if (!key) return { error: 'RPC method not available', errorCode: 'RPC_METHOD_NOT_AVAILABLE' };
  const req = params && open(key, params.sealed);
  if (!req || req.v !== 2 || req.k !== 'req' || req.m !== name) return { error: 'Invalid RPC params' };
  const handler = session ? sessionCalls[name] : machineCalls[name];
  if (!handler) return { error: 'RPC method not found: ' + name, errorCode: 'RPC_METHOD_NOT_FOUND' };
  try {
    const r = session ? await handler(session, req.p || {}, scope) : await handler(req.p || {});
    return seal(key, { v: 2, k: 'res', c: req.c, r: r === undefined ? null : r });
  } catch (e) {
    log(name + ': ' + e.message);
    return { error: e.message, errorCode: e.code || 'RPC_METHOD_FAILED' };
  }
}

// ---- automations: a queued run is claimed and its prompt sent to its chat (a new one in its folder) ----

async function runAutomation(runId) {
  let claimed;
  try { claimed = await http('POST', '/v1/automations/runs/' + runId + '/claim'); } catch (e) { if (e.status === 409) return; throw e; }
  const { run, automation } = claimed;
  const finish = (body) => http('POST', '/v1/automations/runs/' + runId + '/finish', body);
  try {
    const t = openAccount(automation.template, 2, 'automation_template_payload');
    if (!t || !t.prompt) throw new RpcError('the automation does not open here', 'template_unreadable');
    let sid = run.sessionId;
    if (sid) {
      const key = openEnvelope((await sessionOf(sid)).dataEncryptionKey, contentKeys.secretKey);
      if (!key) throw new RpcError('the chat does not open here', 'session_unreadable');
      if (!sessions.has(sid)) await startSession({ sessionId: sid, dataKey: key.toString('base64') });
    } else {
      const key = crypto.randomBytes(32);
      const dir = t.directory || root;
      const meta = { machineId, path: dir, host: args.name || os.hostname(), flavor: t.agent || 'claude', name: automation.name, automationId: automation.id };
      sid = (await http('POST', '/v1/sessions', { tag: 'automation-' + runId, metadata: seal(key, meta), dataEncryptionKey: sealDataKey(key) })).session.id;
      await startSession({ sessionId: sid, dataKey: key.toString('base64'), directory: dir });
    }
    await finish({ state: 'running', sessionId: sid });
    taken.add('automation-' + runId);
    await post(sid, { role: 'user', content: { type: 'text', text: t.prompt }, meta: { sentFrom: 'automation', automationId: automation.id } }, 'automation-' + runId);
    await turn(sid, t.prompt);
    await finish({ state: 'succeeded', sessionId: sid });
  } catch (e) {
    await finish({ state: 'failed', errorCode: e.code || 'failed', errorMessage: e.message });
  }
}

async function main() {
  await signIn();
  const metadata = { host: args.name || os.hostname(), displayName: args.name || null, homeDir: root, zenmerexHome: root, platform: process.platform, happyCliVersion: '1.0.0' };
  await http('POST', '/v1/machines', {
    id: machineId,
    metadata: seal(machineKey, metadata),
    daemonState: seal(machineKey, { status: 'running', pid: process.pid, startedAt }),
    dataEncryptionKey: sealDataKey(machineKey),
  });
  socket = io(server, { path: '/v1/updates', transports: ['websocket'], auth: { token, clientType: 'machine-scoped', machineId } });
  socket.on('rpc-request', async (req, ack) => ack(await answer(req)));
  socket.on('update', (u) => {
    const b = u && u.body;
    if (!b) return;
    if (b.t === 'update-session' && b.pendingVersion != null && sessions.has(b.id)) takePending(b.id);
    if (b.t === 'automation-run' && b.run && b.run.state === 'queued' && (!b.machineId || b.machineId === machineId)) {
      runAutomation(b.run.id).catch((e) => log('automation ' + b.run.id + ': ' + e.message));
    }
    if (b.t === 'new-message' && sessions.has(b.sid)) {
      const body = open(sessions.get(b.sid).key, b.message.content);
      // Messages posted straight into the chat (not queued) are turns too.
      if (body && body.role === 'user' && body.content && body.content.type === 'text' && !taken.has(b.message.localId)) {
        turn(b.sid, body.content.text).catch((e) => log('turn: ' + e.message));
      }
    }
  });
  socket.on('connect', async () => {
    await socket.emitWithAck('machine-alive', { machineId });
    await socket.emitWithAck('rpc-register', { scope: machineId });
    for (const sid of sessions.keys()) {
      await socket.emitWithAck('rpc-register', { scope: sid });
      await socket.emitWithAck('session-alive', { sid });
    }
    log('on line as ' + machineId);
    lookAtGames().catch((e) => log('games: ' + e.message));
    console.log('machine ' + machineId + ' ready');
  });
  socket.on('connect_error', (e) => log('connect: ' + e.message));
  setInterval(() => lookAtGames().catch((e) => log('games: ' + e.message)), 3 * 60000);
}

main().catch((e) => { console.error(e.message); process.exit(1); });
