// Stand-in account server: the account's machines (sealed metadata and daemon state), whether
// each is on line, the sessions a machine runs, and RPC between the user's sockets and the
// machine's. The server never opens RPC params or results: it routes `{method, params}` to the
// socket that registered the method's scope (a machine id or a session id) and hands back what
// that socket answers.
'use strict';

module.exports = (app) => {
  const { db, HttpError } = app;
  db.machines = db.machines || {};
  const scopes = new Map(); // accountId/scope -> socket

  function wire(m) {
    return {
      id: m.id, metadata: m.metadata, metadataVersion: m.metadataVersion,
      daemonState: m.daemonState, daemonStateVersion: m.daemonStateVersion,
      dataEncryptionKey: m.dataEncryptionKey, active: m.active, activeAt: m.activeAt,
      createdAt: m.createdAt, revokedAt: m.revokedAt,
    };
  }

  function own(account, id) {
    const m = db.machines[id];
    if (!m || m.accountId !== account.id) throw new HttpError(404, 'machine-not-found');
    return m;
  }

  function changed(m) {
    app.save();
    app.update(m.accountId, { t: 'update-machine', id: m.id, machine: wire(m) });
  }

  app.route('GET', '/v1/machines', ({ account }) => ({
    machines: Object.values(db.machines).filter((m) => m.accountId === account.id).map(wire),
  }));

  app.route('GET', '/v1/machines/:id', ({ account, params }) => ({ machine: wire(own(account, params.id)) }));

  // A machine registers itself; registering the same id again brings its current key and
  // metadata (a restarted daemon seals with a fresh key).
  app.route('POST', '/v1/machines', ({ account, body }) => {
    if (typeof body.id !== 'string' || !body.id || typeof body.metadata !== 'string') throw new HttpError(400, 'invalid-machine');
    const existing = db.machines[body.id];
    if (existing) {
      if (existing.accountId !== account.id) throw new HttpError(409, 'machine-id-taken');
      if (existing.revokedAt) throw new HttpError(403, 'machine-revoked');
      existing.metadata = body.metadata;
      existing.metadataVersion += 1;
      existing.daemonState = body.daemonState || null;
      existing.daemonStateVersion += 1;
      existing.dataEncryptionKey = body.dataEncryptionKey || null;
      changed(existing);
      return { machine: wire(existing) };
    }
    const at = Date.now();
    const m = db.machines[body.id] = {
      id: body.id, accountId: account.id, metadata: body.metadata, metadataVersion: 0,
      daemonState: body.daemonState || null, daemonStateVersion: 0,
      dataEncryptionKey: body.dataEncryptionKey || null, active: false, activeAt: at, createdAt: at, revokedAt: null,
    };
    changed(m);
    return { machine: wire(m) };
  });

  for (const [path, field] of [['metadata', 'metadata'], ['daemon-state', 'daemonState']]) {
    app.route('POST', '/v1/machines/:id/' + path, ({ account, params, body }) => {
      const m = own(account, params.id);
      const version = field + 'Version';
      if (body.expectedVersion !== m[version]) throw new HttpError(409, 'version-mismatch', { version: m[version], [field]: m[field] });
      m[field] = body[field] == null ? null : String(body[field]);
      m[version] += 1;
      changed(m);
      return { version: m[version] };
    });
  }

  // Withdrawing a machine revokes it: it stays listed as revoked and its socket is let go.
  app.route('DELETE', '/v1/machines/:id', ({ account, params }) => {
    const m = own(account, params.id);
    m.revokedAt = Date.now();
    m.active = false;
    const socket = scopes.get(account.id + '/' + m.id);
    if (socket) socket.disconnect(true);
    changed(m);
    return { machine: wire(m) };
  });

  function setActive(m, on) {
    m.active = on;
    m.activeAt = Date.now();
    changed(m);
  }

  // The machine's socket says it is on line; it goes off line when that socket closes.
  app.onSocket('machine-alive', (socket, account, payload) => {
    const m = own(account, payload && payload.machineId);
    if (m.revokedAt) throw new HttpError(403, 'machine-revoked');
    socket.data.machineId = m.id;
    if (!socket.data.watched) {
      socket.data.watched = true;
      socket.on('disconnect', () => { if (db.machines[m.id]) setActive(db.machines[m.id], false); });
    }
    setActive(m, true);
    return { machine: wire(m) };
  });

  // The sessions a machine runs: on line while the machine's agent holds them.

  // A session's agent goes with its machine's socket: when that socket closes, its sessions end.
  function setSessionActive(s, on) {
    s.active = on;
    s.activeAt = Date.now();
    app.save();
    app.update(s.accountId, { t: 'update-session', id: s.id, session: app.sessionWire(s) });
  }

  for (const [event, on] of [['session-alive', true], ['session-end', false]]) {
    app.onSocket(event, (socket, account, payload) => {
      const s = db.sessions[payload && payload.sid];
      if (!s || s.accountId !== account.id) throw new HttpError(404, 'session-not-found');
      if (!socket.data.sids) {
        socket.data.sids = new Set();
        socket.on('disconnect', () => socket.data.sids.forEach((sid) => { if (db.sessions[sid] && db.sessions[sid].active) setSessionActive(db.sessions[sid], false); }));
      }
      if (on) socket.data.sids.add(s.id); else socket.data.sids.delete(s.id);
      setSessionActive(s, on);
    });
  }

  // A socket answers the RPC calls of one scope: its machine id or a session it runs.
  app.onSocket('rpc-register', (socket, account, payload) => {
    const scope = payload && payload.scope;
    if (typeof scope !== 'string' || !scope) throw new HttpError(400, 'missing-scope');
    const key = account.id + '/' + scope;
    scopes.set(key, socket);
    socket.on('disconnect', () => { if (scopes.get(key) === socket) scopes.delete(key); });
  });

  app.onSocket('rpc-unregister', (socket, account, payload) => {
    const key = account.id + '/' + (payload && payload.scope);
    if (scopes.get(key) === socket) scopes.delete(key);
  });

  // `method` is `<scope>:<name>`; the answer is `{ok: true, result}` with what the target acked.
  app.onSocket('rpc-call', async (socket, account, payload) => {
    const method = String((payload && payload.method) || '');
    const target = scopes.get(account.id + '/' + method.split(':')[0]);
    if (!target || !target.connected) return { error: 'RPC method not available', errorCode: 'RPC_METHOD_NOT_AVAILABLE' };
    const timeout = Math.max(1000, Math.min(Number(payload.timeoutMs) || 30000, 600000));
    try {
      const result = await target.timeout(timeout).emitWithAck('rpc-request', { method, params: payload.params });
      return { ok: true, result };
    } catch (e) {
      return { error: 'The machine did not answer', errorCode: 'RPC_METHOD_NOT_AVAILABLE' };
    }
  });
};
