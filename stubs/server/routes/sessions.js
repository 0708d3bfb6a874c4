// Stand-in account server: chats (sessions) with sealed metadata and agent state, their
// messages, read state, archive, pending and scheduled messages, message changes and trash.
'use strict';
const crypto = require('node:crypto');

module.exports = (app) => {
  const { db, HttpError } = app;

  function wire(s) {
    return {
      id: s.id, tag: s.tag, seq: s.seq, createdAt: s.createdAt, updatedAt: s.updatedAt,
      active: s.active, activeAt: s.activeAt, archivedAt: s.archivedAt,
      metadata: s.metadata, metadataVersion: s.metadataVersion,
      agentState: s.agentState, agentStateVersion: s.agentStateVersion,
      dataEncryptionKey: s.dataEncryptionKey, lastViewedSessionSeq: s.lastViewedSessionSeq,
      pendingCount: s.pending.length, pendingVersion: s.pendingVersion,
      pendingBlockedCount: s.pending.filter((p) => p.deliveryStatus === 'blocked').length,
      runState: s.runState || null, latestTurnId: s.latestTurnId || null, latestTurnStatus: s.latestTurnStatus || null,
      latestTurnStatusObservedAt: s.latestTurnStatusObservedAt || null,
      // One account holds its chats: it owns them, and its own read cursor is the only one.
      accessLevel: 'owner', peerReadCursors: s.lastViewedSessionSeq == null ? {} : { [s.accountId]: s.lastViewedSessionSeq },
    };
  }
  app.sessionWire = wire;

  // The machine running a chat reports its turns: runState "active" while one runs, then "idle"
  // with the turn's id and how it ended.
  app.onSocket('session-run', (socket, account, payload) => {
    const s = own(account, payload && payload.sid);
    s.runState = payload.state === 'active' ? 'active' : 'idle';
    if (payload.turnId) s.latestTurnId = String(payload.turnId);
    if (payload.status) { s.latestTurnStatus = String(payload.status); s.latestTurnStatusObservedAt = Date.now(); }
    changed(s);
  });

  function own(account, id) {
    const s = db.sessions[id];
    if (!s || s.accountId !== account.id) throw new HttpError(404, 'session-not-found');
    return s;
  }

  function changed(s, fields) {
    s.updatedAt = Date.now();
    app.save();
    app.update(s.accountId, Object.assign({ t: 'update-session', id: s.id, session: wire(s) }, fields || {}));
  }

  app.route('GET', '/v1/sessions', ({ account }) => ({
    sessions: Object.values(db.sessions)
      .filter((s) => s.accountId === account.id && !s.archivedAt)
      .sort((a, b) => b.updatedAt - a.updatedAt).map(wire),
  }));

  app.route('GET', '/v1/sessions/archived', ({ account, query }) => {
    const from = Number(query.get('cursor') || 0);
    const limit = Math.max(1, Math.min(Number(query.get('limit') || 50), 200));
    const all = Object.values(db.sessions)
      .filter((s) => s.accountId === account.id && s.archivedAt)
      .sort((a, b) => b.archivedAt - a.archivedAt);
    const page = all.slice(from, from + limit);
    return { sessions: page.map(wire), nextCursor: from + limit < all.length ? String(from + limit) : null };
  });

  // A tag names a chat on the client's side; posting the same tag again gives the same chat.
  app.route('POST', '/v1/sessions', ({ account, body }) => {
    if (typeof body.tag !== 'string' || !body.tag) throw new HttpError(400, 'missing-tag');
    const existing = Object.values(db.sessions).find((s) => s.accountId === account.id && s.tag === body.tag);
    if (existing) return { session: wire(existing) };
    const at = Date.now();
    const s = {
      id: 's' + (++db.counters.session) + '-' + crypto.randomBytes(4).toString('hex'),
      accountId: account.id, tag: body.tag, seq: 0, createdAt: at, updatedAt: at,
      active: false, activeAt: at, archivedAt: null,
      metadata: body.metadata || null, metadataVersion: 0,
      agentState: body.agentState || null, agentStateVersion: 0,
      dataEncryptionKey: body.dataEncryptionKey || null, lastViewedSessionSeq: null,
      pending: [], pendingVersion: 0, scheduled: [], trash: {},
    };
    db.sessions[s.id] = s;
    db.messages[s.id] = [];
    app.save();
    app.update(account.id, { t: 'new-session', id: s.id, session: wire(s) });
    return { session: wire(s) };
  });

  app.route('GET', '/v1/sessions/:id', ({ account, params }) => ({ session: wire(own(account, params.id)) }));

  app.route('DELETE', '/v1/sessions/:id', ({ account, params }) => {
    const s = own(account, params.id);
    delete db.sessions[s.id];
    delete db.messages[s.id];
    app.save();
    app.update(account.id, { t: 'delete-session', id: s.id });
  });

  // Sealed metadata and agent state, each with its own version; a stale version gets 409.
  for (const [path, field] of [['metadata', 'metadata'], ['agent-state', 'agentState']]) {
    app.route('POST', '/v1/sessions/:id/' + path, ({ account, params, body }) => {
      const s = own(account, params.id);
      const version = field + 'Version';
      if (body.expectedVersion !== s[version]) {
        throw new HttpError(409, 'version-mismatch', { version: s[version], [field]: s[field] });
      }
      s[field] = body[field] == null ? null : String(body[field]);
      s[version] += 1;
      changed(s);
      return { success: true, version: s[version], [field]: s[field] };
    });
  }

  app.route('POST', '/v1/sessions/:id/archive', ({ account, params, body }) => {
    const s = own(account, params.id);
    s.archivedAt = body.archived === false ? null : Date.now();
    changed(s);
    return { session: wire(s) };
  });

  // Read state: read up to a seq, or unread (the last message counts as not seen).
  app.route('POST', '/v1/sessions/:id/read', ({ account, params, body }) => {
    const s = own(account, params.id);
    if (body.unread) s.lastViewedSessionSeq = Math.max(0, s.seq - 1);
    else s.lastViewedSessionSeq = Math.max(s.lastViewedSessionSeq || 0, Math.min(Number(body.seq ?? s.seq), s.seq));
    changed(s);
    return { session: wire(s) };
  });

  function wireMessage(m) {
    return { id: m.id, seq: m.seq, localId: m.localId, content: m.content, createdAt: m.createdAt, updatedAt: m.updatedAt, rowRevision: m.rowRevision };
  }

  // Pages of messages in seq order: after a seq, before a seq, or the latest.
  app.route('GET', '/v1/sessions/:id/messages', ({ account, params, query }) => {
    const s = own(account, params.id);
    const all = db.messages[s.id];
    const limit = Math.max(1, Math.min(Number(query.get('limit') || 100), 500));
    let page;
    let hasMore;
    if (query.has('after')) {
      const after = Number(query.get('after'));
      const newer = all.filter((m) => m.seq > after);
      page = newer.slice(0, limit);
      hasMore = newer.length > limit;
    } else {
      const before = query.has('before') ? Number(query.get('before')) : Infinity;
      const older = all.filter((m) => m.seq < before);
      page = older.slice(Math.max(0, older.length - limit));
      hasMore = older.length > limit;
    }
    return { messages: page.map(wireMessage), hasMore };
  });

  function addMessage(s, localId, content) {
    const list = db.messages[s.id];
    const same = localId && list.find((m) => m.localId === localId);
    if (same) return same;
    const at = Date.now();
    const m = { id: 'm' + crypto.randomBytes(8).toString('hex'), seq: s.seq + 1, localId: localId || null, content, createdAt: at, updatedAt: at, rowRevision: 0 };
    s.seq = m.seq;
    list.push(m);
    s.updatedAt = at;
    app.save();
    app.update(s.accountId, { t: 'new-message', sid: s.id, message: wireMessage(m) });
    changed(s);
    return m;
  }

  app.route('POST', '/v1/sessions/:id/messages', ({ account, params, body }) => {
    const s = own(account, params.id);
    if (typeof body.content !== 'string' || !body.content) throw new HttpError(400, 'missing-content');
    return { message: wireMessage(addMessage(s, body.localId, body.content)) };
  });

  // Pending messages wait for the chat's agent; every change bumps pendingVersion.
  function pendingChanged(s) {
    s.pendingVersion += 1;
    changed(s, { t: 'update-session', pendingVersion: s.pendingVersion });
  }

  app.route('GET', '/v1/sessions/:id/pending', ({ account, params }) => {
    const s = own(account, params.id);
    return { items: s.pending, version: s.pendingVersion };
  });

  function addPending(s, item) {
    const existing = s.pending.find((p) => p.localId === item.localId);
    if (existing) return existing;
    const p = {
      localId: item.localId, content: item.content, requestedAction: item.requestedAction || null,
      status: 'queued', deliveryStatus: null, deliveryBlockedReason: null,
      position: s.pending.reduce((n, x) => Math.max(n, x.position), 0) + 1, createdAt: Date.now(), discarded: false,
    };
    s.pending.push(p);
    pendingChanged(s);
    return p;
  }

  app.route('POST', '/v1/sessions/:id/pending', ({ account, params, body }) => {
    const s = own(account, params.id);
    if (!body.localId || typeof body.content !== 'string') throw new HttpError(400, 'invalid-pending');
    return { item: addPending(s, body) };
  });

  app.route('PUT', '/v1/sessions/:id/pending/:localId', ({ account, params, body }) => {
    const s = own(account, params.id);
    const p = s.pending.find((x) => x.localId === params.localId);
    if (!p) throw new HttpError(404, 'pending-not-found');
    if (typeof body.content === 'string') p.content = body.content;
    if (typeof body.requestedAction === 'string') p.requestedAction = body.requestedAction;
    pendingChanged(s);
    return { item: p };
  });

  // A blocked message: handed to the agent again (retry), or let go without a new try (dismiss).
  for (const action of ['retry', 'dismiss']) {
    app.route('POST', '/v1/sessions/:id/pending/:localId/' + action, ({ account, params }) => {
      const s = own(account, params.id);
      const p = s.pending.find((x) => x.localId === params.localId);
      if (!p) throw new HttpError(404, 'pending-not-found');
      if (action === 'dismiss') s.pending = s.pending.filter((x) => x !== p);
      else Object.assign(p, { status: 'queued', deliveryStatus: null, deliveryBlockedReason: null });
      pendingChanged(s);
    });
  }

  app.route('DELETE', '/v1/sessions/:id/pending/:localId', ({ account, params }) => {
    const s = own(account, params.id);
    const before = s.pending.length;
    s.pending = s.pending.filter((x) => x.localId !== params.localId);
    if (s.pending.length === before) throw new HttpError(404, 'pending-not-found');
    pendingChanged(s);
  });

  app.route('POST', '/v1/sessions/:id/pending/reorder', ({ account, params, body }) => {
    const s = own(account, params.id);
    const order = Array.isArray(body.localIds) ? body.localIds : [];
    s.pending.sort((a, b) => {
      const ia = order.indexOf(a.localId);
      const ib = order.indexOf(b.localId);
      return (ia < 0 ? Infinity : ia) - (ib < 0 ? Infinity : ib) || a.position - b.position;
    });
    s.pending.forEach((p, i) => { p.position = i + 1; });
    pendingChanged(s);
    return { items: s.pending };
  });

  // Scheduled messages turn into pending ones when their time comes (or on send-now).
  app.route('GET', '/v1/sessions/:id/scheduled', ({ account, params }) => ({ items: own(account, params.id).scheduled }));

  app.route('POST', '/v1/sessions/:id/scheduled', ({ account, params, body }) => {
    const s = own(account, params.id);
    if (!body.localId || typeof body.content !== 'string' || typeof body.deliverAt !== 'number') {
      throw new HttpError(400, 'invalid-scheduled');
    }
    let item = s.scheduled.find((x) => x.localId === body.localId);
    if (!item) {
      item = { localId: body.localId, content: body.content, deliverAt: body.deliverAt, status: 'scheduled', failureCode: null, trigger: body.trigger || 'at', resumeAttempts: 0 };
      s.scheduled.push(item);
      changed(s, { scheduled: true });
    }
    return { item };
  });

  function scheduledOf(account, params) {
    const s = own(account, params.id);
    const item = s.scheduled.find((x) => x.localId === params.localId);
    if (!item) throw new HttpError(404, 'scheduled-not-found');
    return [s, item];
  }

  app.route('PUT', '/v1/sessions/:id/scheduled/:localId', ({ account, params, body }) => {
    const [s, item] = scheduledOf(account, params);
    if (item.status !== 'scheduled' && item.status !== 'failed') throw new HttpError(409, 'not-scheduled');
    if (typeof body.content === 'string') item.content = body.content;
    if (typeof body.deliverAt === 'number') item.deliverAt = body.deliverAt;
    item.status = 'scheduled';
    changed(s, { scheduled: true });
    return { item };
  });

  app.route('POST', '/v1/sessions/:id/scheduled/:localId/cancel', ({ account, params }) => {
    const [s, item] = scheduledOf(account, params);
    item.status = 'cancelled';
    changed(s, { scheduled: true });
    return { item };
  });

  app.route('DELETE', '/v1/sessions/:id/scheduled/:localId', ({ account, params }) => {
    const [s, item] = scheduledOf(account, params);
    s.scheduled = s.scheduled.filter((x) => x !== item);
    changed(s, { scheduled: true });
  });

  function deliver(s, item) {
    item.status = 'sent';
    addPending(s, { localId: item.localId, content: item.content, requestedAction: 'send_now' });
    changed(s, { scheduled: true });
  }

  app.route('POST', '/v1/sessions/:id/scheduled/:localId/send-now', ({ account, params }) => {
    const [s, item] = scheduledOf(account, params);
    if (item.status !== 'scheduled' && item.status !== 'failed') throw new HttpError(409, 'not-scheduled');
    deliver(s, item);
    return { item };
  });

  setInterval(() => {
    const at = Date.now();
    for (const s of Object.values(db.sessions)) {
      for (const item of s.scheduled) if (item.status === 'scheduled' && item.trigger === 'at' && item.deliverAt <= at) deliver(s, item);
    }
  }, 1000).unref();

  // Message changes: removed (into a trash batch), restored, purged (for good), edited.
  function change(s, kind, fields) {
    const c = Object.assign({ cursor: ++db.counters.change, sessionId: s.id, kind, at: Date.now() }, fields);
    db.changes.push(c);
    return c;
  }

  app.route('GET', '/v1/zenmerex/message-changes', ({ account, query }) => {
    const after = Number(query.get('after') || 0);
    const limit = Math.max(1, Math.min(Number(query.get('limit') || 200), 500));
    const mine = db.changes.filter((c) => c.cursor > after && db.sessions[c.sessionId]?.accountId === account.id);
    const changes = mine.slice(0, limit);
    return { changes, hasMore: mine.length > limit, cursor: changes.length ? changes[changes.length - 1].cursor : after };
  });

  // The other members' copies of a people chat: an edit, and a removal for everyone, reach them too.
  function otherCopies(s) {
    const chat = s.peopleChat && db.people.chats[s.peopleChat];
    return chat ? Object.values(chat.copies).map((sid) => db.sessions[sid]).filter((c) => c && c !== s) : [];
  }

  app.route('POST', '/v1/zenmerex/sessions/:id/message-changes', ({ account, params, body }) => {
    const s = own(account, params.id);
    const list = db.messages[s.id];
    const out = [];
    if (body.kind === 'removed') {
      const refs = Array.isArray(body.refs) ? body.refs : [];
      const gone = list.filter((m) => refs.some((r) => (r.id && r.id === m.id) || (r.localId && r.localId === m.localId)));
      if (!gone.length) throw new HttpError(404, 'messages-not-found');
      if (body.forEveryone && gone.some((m) => m.from !== account.id)) throw new HttpError(403, 'not-yours');
      for (const c of body.forEveryone ? otherCopies(s) : []) {
        const theirs = db.messages[c.id].filter((m) => gone.some((g) => g.id === m.id));
        if (!theirs.length) continue;
        db.messages[c.id] = db.messages[c.id].filter((m) => !theirs.includes(m));
        const gc = change(c, 'purged', { ids: theirs.map((m) => m.id), localIds: theirs.map((m) => m.localId).filter(Boolean) });
        app.update(c.accountId, { t: 'message-changes', sid: c.id, changes: [gc] });
      }
      const batch = body.batch || 'b' + crypto.randomBytes(6).toString('hex');
      s.trash[batch] = (s.trash[batch] || []).concat(gone);
      db.messages[s.id] = list.filter((m) => !gone.includes(m));
      out.push(change(s, 'removed', { batch, ids: gone.map((m) => m.id), localIds: gone.map((m) => m.localId).filter(Boolean) }));
    } else if (body.kind === 'restored' || body.kind === 'purged') {
      const batches = body.batch ? [body.batch] : Object.keys(s.trash);
      for (const batch of batches) {
        const msgs = s.trash[batch];
        if (!msgs) throw new HttpError(404, 'batch-not-found');
        delete s.trash[batch];
        if (body.kind === 'restored') db.messages[s.id] = list.concat(msgs).sort((a, b) => a.seq - b.seq);
        out.push(change(s, body.kind, { batch, ids: msgs.map((m) => m.id), localIds: msgs.map((m) => m.localId).filter(Boolean) }));
      }
    } else if (body.kind === 'edited') {
      const m = list.find((x) => x.id === body.id);
      if (!m) throw new HttpError(404, 'message-not-found');
      if (s.peopleChat && m.from !== account.id) throw new HttpError(403, 'not-yours');
      if (typeof body.content !== 'string' || !body.content) throw new HttpError(400, 'missing-content');
      if (typeof body.rowRevision === 'number' && body.rowRevision !== m.rowRevision) throw new HttpError(409, 'stale-revision', { rowRevision: m.rowRevision });
      m.content = body.content;
      m.rowRevision += 1;
      m.updatedAt = Date.now();
      out.push(change(s, 'edited', { ids: [m.id], localIds: m.localId ? [m.localId] : [], rowRevision: m.rowRevision }));
      for (const c of otherCopies(s)) {
        const theirs = db.messages[c.id].find((x) => x.id === m.id);
        if (!theirs) continue;
        Object.assign(theirs, { content: m.content, rowRevision: m.rowRevision, updatedAt: m.updatedAt });
        const ec = change(c, 'edited', { ids: [m.id], localIds: m.localId ? [m.localId] : [], rowRevision: m.rowRevision });
        app.update(c.accountId, { t: 'message-changes', sid: c.id, changes: [ec] });
      }
    } else {
      throw new HttpError(400, 'unknown-kind');
    }
    app.save();
    app.update(account.id, { t: 'message-changes', sid: s.id, changes: out });
    return { changes: out };
  });

  app.route('GET', '/v1/zenmerex/sessions/:id/trash', ({ account, params }) => {
    const s = own(account, params.id);
    return { batches: Object.entries(s.trash).map(([batch, msgs]) => ({ batch, count: msgs.length })) };
  });

  app.route('GET', '/v1/zenmerex/sessions/:id/trash/:batch', ({ account, params }) => {
    const msgs = own(account, params.id).trash[params.batch];
    if (!msgs) throw new HttpError(404, 'batch-not-found');
    return { messages: msgs.map(wireMessage) };
  });
};
