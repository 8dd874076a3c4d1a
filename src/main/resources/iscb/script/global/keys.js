// 脚本语言的关键字，编辑器据此着色：关键字 -> {type, style}
var keyword = {type: "keyword", style: "keyword"};
var atom = {type: "atom", style: "atom"};
({
	"var": keyword, "function": keyword, "return": keyword, "if": keyword, "else": keyword, "for": keyword,
	"while": keyword, "do": keyword, "break": keyword, "continue": keyword, "switch": keyword, "case": keyword,
	"default": keyword, "new": keyword, "delete": keyword, "typeof": keyword, "instanceof": keyword, "in": keyword,
	"try": keyword, "catch": keyword, "finally": keyword, "throw": keyword, "this": keyword,
	"null": atom, "undefined": atom, "true": atom, "false": atom
});
