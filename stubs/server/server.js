#!/usr/bin/env node
// Stand-in for the account server the desktop client talks to (HappierClient): a plain
// in-memory server for tests and local runs, not the real one. REST over node:http, live
// updates over socket.io 4 on the path /v1/updates. Content arrives sealed by the client; the
// server only stores it, numbers it and fans it out. Wire shapes: README.md beside this file.
//
//   node server.js [port|0] [--invite CODE]... [--data FILE]
//
// Listens on 127.0.0.1 and prints `listening <port>` once ready. Every file in routes/ is
// loaded and handed the app below; parts that add routes add a file there.
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');
const { Server } = require('socket.io');

const args = process.argv.slice(2);
let port = 0;
const invites = [];
let dataFile = null;
for (let i = 0; i < args.length; i++) {
  if (args[i] === '--invite') invites.push(args[++i]);
  else if (args[i] === '--data') dataFile = args[++i];
  else port = Number(args[i]);
}

// The whole state; plain JSON so --data can keep it across restarts.
const db = {
  accounts: {}, // id -> {id, publicKey, contentPublicKey, createdAt, profile, settings, settingsVersion, kv}
  tokens: {}, // token -> account id
  invites: {}, // code -> {code, createdAt, expiresAt, usedAt, usedBy}
  sessions: {}, // id -> session record (see routes/sessions.js)
  messages: {}, // session id -> [message]
  changes: [], // message changes, each with a cursor
  counters: { session: 0, change: 0, update: 0 },
};
if (dataFile && fs.existsSync(dataFile)) Object.assign(db, JSON.parse(fs.readFileSync(dataFile, 'utf8')));
const now = Date.now();
for (const code of invites) {
  if (!db.invites[code]) db.invites[code] = { code, createdAt: now, expiresAt: now + 7 * 86400000, usedAt: null, usedBy: null };
}

let saveTimer = null;
function save() {
  if (!dataFile || saveTimer) return;
  saveTimer = setTimeout(() => {
    saveTimer = null;
    fs.writeFileSync(dataFile, JSON.stringify(db));
  }, 50);
}

class HttpError extends Error {
  constructor(status, error, extra) {
    super(error);
    this.status = status;
    this.body = Object.assign({ error }, extra || {});
  }
}

const routes = [];
let io = null;

const app = {
  db,
  HttpError,
  save,
  /** Adds a route; `pattern` like '/v1/sessions/:id'; `open` routes need no token. */
  route(method, pattern, handler, open = false) {
    const names = [];
    const re = new RegExp('^' + pattern.replace(/:([a-zA-Z]+)/g, (_, n) => { names.push(n); return '([^/]+)'; }) + '$');
    routes.push({ method, re, names, handler, open });
  },
  /** The account a bearer token belongs to, or null. */
  accountOf(token) {
    const id = token && db.tokens[token];
    return id ? db.accounts[id] || null : null;
  },
  newToken(accountId) {
    const token = crypto.randomBytes(32).toString('base64url');
    db.tokens[token] = accountId;
    save();
    return token;
  },
  /** Sends one `update` to every socket of the account: {id, seq, body, createdAt}. */
  update(accountId, body) {
    const account = db.accounts[accountId];
    if (!account) return;
    account.updateSeq = (account.updateSeq || 0) + 1;
    db.counters.update++;
    save();
    io.to('account:' + accountId).emit('update', {
      id: String(db.counters.update), seq: account.updateSeq, body, createdAt: Date.now(),
    });
  },
  /** Sends an `ephemeral` event to every socket of the account. */
  ephemeral(accountId, body) {
    io.to('account:' + accountId).emit('ephemeral', body);
  },
  /** Socket event handlers, added by route files: (socket, account, payload, ack). */
  socketHandlers: {},
  onSocket(event, handler) {
    this.socketHandlers[event] = handler;
  },
};

for (const file of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
  if (file.endsWith('.js')) require(path.join(__dirname, 'routes', file))(app);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const raw = Buffer.concat(chunks);
      // Non-JSON content (file pieces) reaches the route as the raw Buffer.
      const type = String(req.headers['content-type'] || '');
      if (raw.length && type && !type.includes('json')) return resolve(raw);
      const text = raw.toString('utf8');
      if (!text) return resolve({});
      try { resolve(JSON.parse(text)); } catch (e) { reject(new HttpError(400, 'bad-json')); }
    });
    req.on('error', reject);
  });
}

function send(res, status, body) {
  // A picture (an avatar) goes out as its own bytes.
  if (body && Buffer.isBuffer(body.bytes)) {
    res.writeHead(status, { 'Content-Type': body.mime, 'Content-Length': body.bytes.length });
    return res.end(body.bytes);
  }
  const text = body === undefined ? '' : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', Date: new Date().toUTCString() });
  res.end(text);
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://local');
  try {
    for (const r of routes) {
      if (r.method !== req.method) continue;
      const m = r.re.exec(url.pathname);
      if (!m) continue;
      const params = {};
      r.names.forEach((n, i) => { params[n] = decodeURIComponent(m[i + 1]); });
      const auth = req.headers.authorization || '';
      const account = app.accountOf(auth.startsWith('Bearer ') ? auth.slice(7) : null);
      if (!r.open && !account) throw new HttpError(401, 'unauthorized');
      const body = await readBody(req);
      const out = await r.handler({ params, query: url.searchParams, body, account, req });
      return send(res, 200, out === undefined ? { success: true } : out);
    }
    throw new HttpError(404, 'not-found');
  } catch (e) {
    if (e instanceof HttpError) return send(res, e.status, e.body);
    console.error(e);
    return send(res, 500, { error: 'internal' });
  }
});

io = new Server(server, { path: '/v1/updates', serveClient: false });
io.use((socket, next) => {
  const account = app.accountOf(socket.handshake.auth && socket.handshake.auth.token);
  if (!account) return next(new Error('Invalid auth token'));
  socket.data.accountId = account.id;
  next();
});
io.on('connection', (socket) => {
  const accountId = socket.data.accountId;
  socket.join('account:' + accountId);
  socket.on('ping', (ack) => { if (typeof ack === 'function') ack(); });
  for (const [event, handler] of Object.entries(app.socketHandlers)) {
    socket.on(event, async (payload, ack) => {
      const account = db.accounts[accountId];
      try {
        const out = account ? await handler(socket, account, payload) : { error: 'unauthorized' };
        if (typeof ack === 'function') ack(out === undefined ? { success: true } : out);
      } catch (e) {
        if (typeof ack === 'function') ack({ error: e.message, errorCode: e.body ? e.body.error : 'internal' });
      }
    });
  }
});

server.listen(port, '127.0.0.1', () => {
  console.log('listening ' + server.address().port);
});
