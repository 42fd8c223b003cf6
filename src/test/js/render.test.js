// render() of src/main/assets/index.html, run in node with a fake canvas that records what is drawn.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

function page() {
	const html = fs.readFileSync(__dirname + '/../../main/assets/index.html', 'utf8');
	const drawn = [];
	const canvas = { listeners: {}, addEventListener(type, listener) { this.listeners[type] = listener; } };
	const ctx = {};
	for (const op of ['clearRect', 'fillRect', 'beginPath', 'arc', 'fill'])
		ctx[op] = (...args) => drawn.push([op, ctx.fillStyle, ...args]);
	canvas.getContext = () => ctx;
	const message = { textContent: '' };
	const window = { innerWidth: 200, innerHeight: 100 };
	const context = vm.createContext({ window, document: { getElementById: (id) => id == 'canvas' ? canvas : message } });
	vm.runInContext(html.match(/<script>([\s\S]*)<\/script>/)[1], context);
	return { render: context.render, canvas, drawn, message };
}

test('repeat runs its commands count times, in the fill colour, scaled to the canvas', () => {
	const p = page();
	p.render('background{50, 50} repeat{3, fill{0, 50} rect{10, 20, 50 50}}');
	assert.deepStrictEqual(p.drawn.filter((d) => d[0] == 'fillRect'), [
		['fillRect', 'hsl(180, 100%, 50%)', 0, 0, 200, 100],
		['fillRect', 'hsl(0, 100%, 50%)', 20, 20, 100, 50],
		['fillRect', 'hsl(0, 100%, 50%)', 20, 20, 100, 50],
		['fillRect', 'hsl(0, 100%, 50%)', 20, 20, 100, 50]]);
	assert.strictEqual(p.message.textContent, '');
});

test('MOUSECLICK is the middle until a click, then the clicked point, drawn again on a blank canvas', () => {
	const p = page();
	p.render('circle{MOUSECLICK, 10}');
	assert.deepStrictEqual(p.drawn.find((d) => d[0] == 'arc'), ['arc', '#000', 100, 50, 10, 0, 2 * Math.PI]);
	p.drawn.length = 0;
	p.canvas.listeners.click({ clientX: 50, clientY: 25 });
	assert.deepStrictEqual(p.drawn[0], ['clearRect', '#000', 0, 0, 200, 100]);
	assert.deepStrictEqual(p.drawn.find((d) => d[0] == 'arc'), ['arc', '#000', 50, 25, 10, 0, 2 * Math.PI]);
});

test('a mistake draws nothing and names itself', () => {
	for (const [src, mistake] of [['fill{1, 2} blob{1}', 'Unknown command: blob'],
			['circle{1, 2, 3', 'Unmatched { after circle'], ['circle{1, 2, 3}}', 'Unmatched }']]) {
		const p = page();
		p.render(src);
		assert.deepStrictEqual(p.drawn.map((d) => d[0]), ['clearRect']);
		assert.strictEqual(p.message.textContent, mistake);
	}
});
