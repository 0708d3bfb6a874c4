// Stand-in account server: people. Friends and friend requests, blocks, sign-up invite codes,
// person records with their key cards, person-to-person and group chats, and the sealed files of
// those chats.
//
// A people chat is one session per member (the same tag and sealed metadata; the chat's data key
// sealed to each member's content key), so each member lists, reads, archives and marks read its
// own copy through the session routes. The routes here keep the copies in step: a message or a
// metadata change lands in every copy, and membership adds or drops copies. The server never
// opens metadata, messages or files.
//
// - Person: {id, username, firstName, lastName, avatar, publicKey, contentPublicKey,
//   contentPublicKeySig, status}; status is how the viewer stands to them: friend | requested
//   (the viewer asked) | pending (they asked) | rejected | null.
//   GET /v1/zenmerex/people -> {people} (everyone the viewer stands in a relation to);
//   GET /v1/zenmerex/people/<id> -> {person}; POST|DELETE .../<id>/friend -> {person} (ask or
//   accept; end, take back or turn down); POST|DELETE .../<id>/block. A block leaves the relation
//   as it is and refuses requests and chat messages either way (403 blocked). Relation changes
//   send `update` {t:"people-friends"} to both accounts.
// - Invite codes: POST /v1/zenmerex/invites {note} -> {code, expiresAt} (a code POST /v1/auth
//   takes, 7 days, one use); GET /v1/zenmerex/invites -> {invites:[{hint, note, createdAt,
//   expiresAt, usedAt, status: waiting|used|expired}]}.
// - Chats: POST /v1/zenmerex/people-chats {tag, kind: direct|group, metadata, keys:{accountId:
//   envelope}} -> {session, left:{id: not-friends|blocked|no-account}} (the caller's copy; the
//   same tag gives the same chat; a direct chat opens once either has asked the other, a group
//   takes friends). Under /v1/zenmerex/people-chats/<sid> (the caller's copy):
//   POST messages {localId, content} -> {message}; POST metadata {metadata, expectedVersion} ->
//   {version} or 409 {version, metadata}; POST read {seq, localId} (sets peerReadCursors in every
//   copy); POST members {keys} -> {left} (owner or admin; the new copies get the history unless
//   it is hidden); POST remove {id}; POST admins {id, admin}; POST history {hidden} -> {hidden};
//   POST leave; GET members/<id> -> {generation} (how many times they joined); POST allowed {ids}
//   -> {ids} (those the caller sent). Copies carry accessLevel owner | admin | edit.
// - Files: POST /v1/zenmerex/people-files {sessionId, size, sha256} -> {blob, received} (the same
//   file again resumes); PUT /v1/zenmerex/people-files/<blob> {offset, data} -> {received} (409
//   {received} at a wrong offset; the whole file must hash to sha256, base64url SHA-256);
//   GET /v1/zenmerex/people-files/<blob>?offset=&length= -> {size, data}, for the uploader and
//   the members of the file's chat.
'use strict';
const crypto = require('node:crypto');

module.exports = (app) => {
  const { db, HttpError } = app;
  const P = db.people = db.people || { relations: {}, blocks: {}, chats: {}, files: {} };
  const hex = (n) => crypto.randomBytes(n).toString('hex');

  const rel = (a, b) => (P.relations[a] || {})[b] || null;
  function setRel(a, b, r) {
    P.relations[a] = P.relations[a] || {};
    if (r) P.relations[a][b] = r;
    else delete P.relations[a][b];
  }
  const blocks = (a, b) => !!(P.blocks[a] || {})[b];

  function person(a, viewer) {
    return {
      id: a.id, username: a.profile.username, firstName: a.profile.firstName, lastName: a.profile.lastName,
      avatar: a.profile.avatar, publicKey: a.publicKey, contentPublicKey: a.contentPublicKey,
      contentPublicKeySig: a.contentPublicKeySig || null, status: rel(viewer.id, a.id),
    };
  }

  function other(id) {
    const a = db.accounts[id];
    if (!a) throw new HttpError(404, 'person-not-found');
    return a;
  }

  function relationsChanged(...ids) {
    app.save();
    for (const id of ids) app.update(id, { t: 'people-friends' });
  }

  app.route('GET', '/v1/zenmerex/people', ({ account }) => ({
    people: Object.keys(P.relations[account.id] || {}).filter((id) => db.accounts[id]).map((id) => person(db.accounts[id], account)),
  }));

  app.route('GET', '/v1/zenmerex/people/:id', ({ account, params }) => ({ person: person(other(params.id), account) }));

  // A request, or the answer to one: both become friends when the other asked first.
  app.route('POST', '/v1/zenmerex/people/:id/friend', ({ account, params }) => {
    const them = other(params.id);
    if (them.id === account.id) throw new HttpError(400, 'self');
    if (blocks(them.id, account.id) || blocks(account.id, them.id)) throw new HttpError(403, 'blocked');
    const mine = rel(account.id, them.id);
    if (mine === 'pending' || mine === 'friend') {
      setRel(account.id, them.id, 'friend');
      setRel(them.id, account.id, 'friend');
    } else {
      setRel(account.id, them.id, 'requested');
      setRel(them.id, account.id, 'pending');
    }
    relationsChanged(account.id, them.id);
    return { person: person(them, account) };
  });

  // Ends a friendship or takes back a request; a request turned down shows as rejected to the asker.
  app.route('DELETE', '/v1/zenmerex/people/:id/friend', ({ account, params }) => {
    const them = other(params.id);
    const theirs = rel(them.id, account.id);
    setRel(account.id, them.id, null);
    setRel(them.id, account.id, theirs === 'requested' ? 'rejected' : null);
    relationsChanged(account.id, them.id);
    return { person: person(them, account) };
  });

  app.route('POST', '/v1/zenmerex/people/:id/block', ({ account, params }) => {
    const them = other(params.id);
    (P.blocks[account.id] = P.blocks[account.id] || {})[them.id] = true;
    relationsChanged(account.id, them.id);
  });

  app.route('DELETE', '/v1/zenmerex/people/:id/block', ({ account, params }) => {
    delete (P.blocks[account.id] || {})[params.id];
    relationsChanged(account.id);
  });

  app.route('POST', '/v1/zenmerex/invites', ({ account, body }) => {
    const at = Date.now();
    const code = hex(5).toUpperCase();
    db.invites[code] = {
      code, createdAt: at, expiresAt: at + 7 * 86400000, usedAt: null, usedBy: null,
      by: account.id, note: body.note ? String(body.note).slice(0, 80) : null,
    };
    app.save();
    return { code, expiresAt: db.invites[code].expiresAt };
  });

  app.route('GET', '/v1/zenmerex/invites', ({ account }) => ({
    invites: Object.values(db.invites).filter((i) => i.by === account.id).sort((a, b) => b.createdAt - a.createdAt).map((i) => ({
      hint: i.code.slice(-4), note: i.note, createdAt: i.createdAt, expiresAt: i.expiresAt, usedAt: i.usedAt,
      status: i.usedAt ? 'used' : i.expiresAt < Date.now() ? 'expired' : 'waiting',
    })),
  }));

  // --- chats ---

  function wire(s) {
    return {
      id: s.id, tag: s.tag, seq: s.seq, createdAt: s.createdAt, updatedAt: s.updatedAt,
      active: s.active, activeAt: s.activeAt, archivedAt: s.archivedAt,
      metadata: s.metadata, metadataVersion: s.metadataVersion,
      agentState: s.agentState, agentStateVersion: s.agentStateVersion,
      dataEncryptionKey: s.dataEncryptionKey, lastViewedSessionSeq: s.lastViewedSessionSeq,
      pendingCount: s.pending.length, pendingVersion: s.pendingVersion,
      accessLevel: s.accessLevel, peerReadCursors: s.peerReadCursors || null,
    };
  }

  function wireMessage(m) {
    return { id: m.id, seq: m.seq, localId: m.localId, content: m.content, createdAt: m.createdAt, updatedAt: m.updatedAt, rowRevision: m.rowRevision };
  }

  const copies = (chat) => Object.values(chat.copies).map((sid) => db.sessions[sid]).filter(Boolean);

  function touch(s) {
    s.updatedAt = Date.now();
    app.update(s.accountId, { t: 'update-session', id: s.id, session: wire(s) });
  }

  const level = (chat, id) => (chat.owner === id ? 'owner' : chat.admins.includes(id) ? 'admin' : 'edit');

  // A member's copy; [from] (a copy) gives it the chat's history unless the chat hides it.
  function addCopy(chat, accountId, envelope, from) {
    const at = Date.now();
    const s = {
      id: 's' + (++db.counters.session) + '-' + hex(4), accountId, tag: chat.tag, seq: from ? from.seq : 0,
      createdAt: at, updatedAt: at, active: false, activeAt: at, archivedAt: null,
      metadata: chat.metadata, metadataVersion: 0, agentState: null, agentStateVersion: 0,
      dataEncryptionKey: envelope, lastViewedSessionSeq: null, pending: [], pendingVersion: 0, scheduled: [], trash: {},
      peopleChat: chat.id, accessLevel: level(chat, accountId),
    };
    db.sessions[s.id] = s;
    db.messages[s.id] = from && !chat.hidden ? db.messages[from.id].map((m) => Object.assign({}, m)) : [];
    chat.copies[accountId] = s.id;
    app.update(accountId, { t: 'new-session', id: s.id, session: wire(s) });
    return s;
  }

  function addMember(chat, id, envelope, from) {
    if (!chat.members.includes(id)) chat.members.push(id);
    chat.generations = Object.assign({}, chat.generations, { [id]: ((chat.generations || {})[id] || 0) + 1 });
    addCopy(chat, id, envelope, from);
  }

  function refusal(by, id, direct) {
    if (!db.accounts[id]) return 'no-account';
    if (blocks(id, by) || blocks(by, id)) return 'blocked';
    const r = rel(by, id);
    return r === 'friend' || (direct && (r === 'requested' || r === 'pending')) ? null : 'not-friends';
  }

  app.route('POST', '/v1/zenmerex/people-chats', ({ account, body }) => {
    const keys = body.keys || {};
    if (typeof body.tag !== 'string' || !body.tag || typeof body.metadata !== 'string' || !keys[account.id]) {
      throw new HttpError(400, 'invalid-chat');
    }
    const group = body.kind === 'group';
    const others = Object.keys(keys).filter((id) => id !== account.id);
    if (!group && others.length !== 1) throw new HttpError(400, 'invalid-chat');
    let chat = Object.values(P.chats).find((c) => c.tag === body.tag);
    const left = {};
    if (chat && !chat.members.includes(account.id)) throw new HttpError(403, 'not-a-member');
    if (!chat) {
      if (!group && refusal(account.id, others[0], true)) throw new HttpError(403, refusal(account.id, others[0], true));
      const id = 'c' + hex(8);
      chat = P.chats[id] = {
        id, tag: body.tag, kind: group ? 'group' : 'direct', metadata: body.metadata, copies: {},
        members: [account.id].concat(group ? [] : others), owner: account.id, admins: [], hidden: false,
      };
    }
    if (!chat.copies[account.id] || !db.sessions[chat.copies[account.id]]) addCopy(chat, account.id, keys[account.id], copies(chat)[0]);
    for (const id of others) {
      if (chat.copies[id] && db.sessions[chat.copies[id]]) continue;
      const why = refusal(account.id, id, chat.kind === 'direct');
      if (why) left[id] = why;
      else addMember(chat, id, keys[id], db.sessions[chat.copies[account.id]]);
    }
    app.save();
    return { session: wire(db.sessions[chat.copies[account.id]]), left };
  });

  function copyOf(account, sid) {
    const s = db.sessions[sid];
    const chat = s && s.accountId === account.id && P.chats[s.peopleChat];
    if (!chat) throw new HttpError(404, 'chat-not-found');
    return [s, chat];
  }

  function managed(account, sid) {
    const [s, chat] = copyOf(account, sid);
    if (chat.kind !== 'group' || level(chat, account.id) === 'edit') throw new HttpError(403, 'not-admin');
    return [s, chat];
  }

  // One message into every copy; a direct peer who blocked the sender refuses it, a group member
  // who did does not get it.
  app.route('POST', '/v1/zenmerex/people-chats/:sid/messages', ({ account, params, body }) => {
    const [mine, chat] = copyOf(account, params.sid);
    if (typeof body.content !== 'string' || !body.content) throw new HttpError(400, 'missing-content');
    const same = body.localId && db.messages[mine.id].find((m) => m.localId === body.localId);
    if (same) return { message: wireMessage(same) };
    const all = copies(chat);
    const to = all.filter((s) => s === mine || !blocks(s.accountId, account.id));
    if (chat.kind !== 'group' && to.length < all.length) throw new HttpError(403, 'blocked');
    const id = 'm' + hex(8);
    const at = Date.now();
    let out = null;
    for (const s of to) {
      const m = { id, seq: s.seq + 1, localId: body.localId || null, content: body.content, createdAt: at, updatedAt: at, rowRevision: 0, from: account.id };
      db.messages[s.id].push(m);
      s.seq = m.seq;
      app.update(s.accountId, { t: 'new-message', sid: s.id, message: wireMessage(m) });
      touch(s);
      if (s === mine) out = m;
    }
    app.save();
    return { message: wireMessage(out) };
  });

  function setMetadata(chat, metadata) {
    chat.metadata = metadata;
    for (const s of copies(chat)) {
      s.metadata = metadata;
      s.metadataVersion += 1;
      touch(s);
    }
    app.save();
  }

  app.route('POST', '/v1/zenmerex/people-chats/:sid/metadata', ({ account, params, body }) => {
    const [mine, chat] = copyOf(account, params.sid);
    if (body.expectedVersion !== mine.metadataVersion) throw new HttpError(409, 'version-mismatch', { version: mine.metadataVersion, metadata: mine.metadata });
    if (typeof body.metadata !== 'string' || !body.metadata) throw new HttpError(400, 'missing-metadata');
    setMetadata(chat, body.metadata);
    return { version: mine.metadataVersion };
  });

  app.route('POST', '/v1/zenmerex/people-chats/:sid/read', ({ account, params, body }) => {
    const [mine, chat] = copyOf(account, params.sid);
    const seq = Math.min(Number(body.seq) || 0, mine.seq);
    for (const s of copies(chat)) {
      s.peerReadCursors = Object.assign({}, s.peerReadCursors, { [account.id]: Math.max(seq, (s.peerReadCursors || {})[account.id] || 0) });
      touch(s);
    }
    app.save();
  });

  app.route('POST', '/v1/zenmerex/people-chats/:sid/members', ({ account, params, body }) => {
    const [mine, chat] = managed(account, params.sid);
    const left = {};
    for (const [id, envelope] of Object.entries(body.keys || {})) {
      if (chat.copies[id] && db.sessions[chat.copies[id]]) continue;
      const why = refusal(account.id, id);
      if (why) left[id] = why;
      else addMember(chat, id, envelope, mine);
    }
    app.save();
    return { left };
  });

  app.route('GET', '/v1/zenmerex/people-chats/:sid/members/:id', ({ account, params }) => {
    const [, chat] = copyOf(account, params.sid);
    return { generation: (chat.generations || {})[params.id] || 0 };
  });

  // Of the messages [ids], those the caller sent: what it may take back for everyone.
  app.route('POST', '/v1/zenmerex/people-chats/:sid/allowed', ({ account, params, body }) => {
    const [mine] = copyOf(account, params.sid);
    const ids = Array.isArray(body.ids) ? body.ids : [];
    return { ids: db.messages[mine.id].filter((m) => ids.includes(m.id) && m.from === account.id).map((m) => m.id) };
  });

  function drop(chat, id) {
    const sid = chat.copies[id];
    delete chat.copies[id];
    chat.members = chat.members.filter((m) => m !== id);
    chat.admins = chat.admins.filter((a) => a !== id);
    if (!db.sessions[sid]) return;
    delete db.sessions[sid];
    delete db.messages[sid];
    app.update(id, { t: 'delete-session', id: sid });
  }

  app.route('POST', '/v1/zenmerex/people-chats/:sid/remove', ({ account, params, body }) => {
    const [, chat] = managed(account, params.sid);
    if (body.id === chat.owner) throw new HttpError(403, 'owner');
    drop(chat, body.id);
    app.save();
  });

  app.route('POST', '/v1/zenmerex/people-chats/:sid/leave', ({ account, params }) => {
    const [, chat] = copyOf(account, params.sid);
    drop(chat, account.id);
    app.save();
  });

  app.route('POST', '/v1/zenmerex/people-chats/:sid/admins', ({ account, params, body }) => {
    const [, chat] = managed(account, params.sid);
    if (!chat.copies[body.id]) throw new HttpError(404, 'member-not-found');
    chat.admins = chat.admins.filter((a) => a !== body.id).concat(body.admin ? [body.id] : []);
    const s = db.sessions[chat.copies[body.id]];
    if (s) {
      s.accessLevel = level(chat, body.id);
      touch(s);
    }
    app.save();
  });

  app.route('POST', '/v1/zenmerex/people-chats/:sid/history', ({ account, params, body }) => {
    const [, chat] = managed(account, params.sid);
    chat.hidden = !!body.hidden;
    app.save();
    return { hidden: chat.hidden };
  });

  // --- files ---

  app.route('POST', '/v1/zenmerex/people-files', ({ account, body }) => {
    const size = Number(body.size);
    if (!Number.isSafeInteger(size) || size < 0 || typeof body.sha256 !== 'string' || typeof body.sessionId !== 'string') {
      throw new HttpError(400, 'invalid-file');
    }
    const s = db.sessions[body.sessionId];
    const chat = s && s.accountId === account.id ? s.peopleChat || null : null;
    const same = Object.values(P.files).find((f) => f.by === account.id && f.place === body.sessionId && f.sha256 === body.sha256 && f.size === size);
    if (same) return { blob: same.id, received: same.received };
    const f = { id: 'f' + hex(12), by: account.id, place: body.sessionId, chat, size, sha256: body.sha256, received: 0, pieces: [] };
    P.files[f.id] = f;
    app.save();
    return { blob: f.id, received: 0 };
  });

  const bytesOf = (f) => Buffer.concat(f.pieces.map((p) => Buffer.from(p, 'base64')));

  app.route('PUT', '/v1/zenmerex/people-files/:blob', ({ account, params, body }) => {
    const f = P.files[params.blob];
    if (!f || f.by !== account.id) throw new HttpError(404, 'file-not-found');
    if (body.offset !== f.received) throw new HttpError(409, 'offset-mismatch', { received: f.received });
    const piece = Buffer.from(String(body.data || ''), 'base64');
    if (!piece.length || f.received + piece.length > f.size) throw new HttpError(400, 'bad-piece');
    f.pieces.push(piece.toString('base64'));
    f.received += piece.length;
    if (f.received === f.size && crypto.createHash('sha256').update(bytesOf(f)).digest('base64url') !== f.sha256) {
      f.pieces = [];
      f.received = 0;
      throw new HttpError(400, 'sha256-mismatch');
    }
    app.save();
    return { received: f.received };
  });

  app.route('GET', '/v1/zenmerex/people-files/:blob', ({ account, params, query }) => {
    const f = P.files[params.blob];
    const reader = f && (f.by === account.id || (f.chat && P.chats[f.chat] && P.chats[f.chat].copies[account.id]));
    if (!reader || f.received !== f.size) throw new HttpError(404, 'file-not-found');
    const offset = Math.max(0, Number(query.get('offset') || 0));
    const length = Math.max(0, Math.min(Number(query.get('length') || f.size), 4 << 20));
    return { size: f.size, data: bytesOf(f).subarray(offset, offset + length).toString('base64') };
  });
};
